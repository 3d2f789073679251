/*
 * Tests drive AudioService as its screens do, with a bound playlist and then action intents. setUp
 * registers three fake remote episodes with ShadowMediaPlayer, each 5000 ms long and prepared
 * after 100 ms. It builds a three-track playlist and records every service broadcast as a short
 * string in events. It then creates the service and binds the playlist before any intent arrives.
 * Each test sends intents through send, which idles the main looper so preparation and broadcasts
 * finish, then checks the event log, the service state and the playlist state.
 */
package com.soldedex.andapps21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the screens drive it: a bound playlist, then PLAY / PAUSE / ... intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Base of every episode URI, so the DataSource keys registered in setUp are the same strings
     * the playlist later hands to the media player.
     */
    private static final String HOST = "http://127.0.0.1:8000/1589786373_241972e1dd/";
    private static final String PLAY = "com.soldedex.andapps21.audio.action.PLAY";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ordered log of received broadcasts, such as "TRACK 1" or "Playing Two"; tests clear it to
     * compare only a later slice.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        String[] files = { HOST + "episode1.mp3", HOST + "episode2.mp3", HOST + "episode3.mp3" };
        for (String file : files) {
            // Without this entry the shadow player would not know the source; MediaInfo(5000, 100)
            // gives a 5000 ms duration and a 100 ms preparation delay, so the 200 ms idle in send
            // passes preparation and 5100 ms passes a whole track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file),
                    new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        // Titles "One", "Two" and "Three" are what STATE_CHANGED events print; every track is
        // typed "remote", which is why isStreaming holds after PLAY.
        playlist = new Playlist.PlaylistBuilder("Podcast_1589786373_241972e1dd/podcast_playlist_0", "Podcast")
                .addTracks(files, new String[] { "One", "Two", "Three" }, new String[] { "", "", "" },
                        new String[] { "remote", "remote", "remote" })
                .build();

        // Listens for the four service broadcasts; the default category is added because a filter
        // must hold every category an intent carries for it to match.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR" }) {
            filter.addAction("com.soldedex.andapps21.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix, so the remaining action name picks the branch and
                // becomes the logged text.
                String name = intent.getAction().substring("com.soldedex.andapps21.broadcast.".length());
                if (name.equals("STATE_CHANGED")) {
                    AudioItem item = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");
                    // Logs state and title together, e.g. "Paused Two", so one string checks both
                    // what happened and to which item.
                    events.add(intent.getStringExtra("com.soldedex.andapps21.extra.STATE") + " " + item.title);
                } else if (name.equals("TRACK_CHANGED")) {
                    // A TRACK_CHANGED without the index extra would show as "TRACK -1".
                    events.add("TRACK " + intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1));
                } else {
                    events.add(name);
                }
            }
        }, filter);

        // create() runs only onCreate; each onStartCommand comes later through send or a direct
        // startCommand.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // What a screen does once bound, before it sends PLAY.
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setActive(true);
    }

    /**
     * A negative trackIndex sends the bare action, as the pause, stop, next and previous actions
     * are sent; otherwise the track index and player type extras go with it.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
        }
        // Every send reuses start id 1; only the manager-load test passes 2.
        controller.withIntent(intent).startCommand(0, 1);
        // 200 ms covers the 100 ms preparation delay plus the broadcasts posted to the main
        // looper.
        idle(200);
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due in that
     * span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesAndStops() {
        send(PLAY, 1);
        // The index change is announced before preparation starts, and Playing follows only once
        // preparation has ended.
        assertEquals(List.of("TRACK 1", "Preparing Two", "Playing Two"), events);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertEquals("Two", service.getNowPlayingText());

        events.clear();
        // Pause and stop actions come from the service's getters, not literals, so the test
        // follows whatever strings the service uses.
        send(service.getPauseAction(), -1);
        // Read after the pause, so the resume check below proves playback did not jump back.
        int position = service.getPosition();
        assertTrue(service.isPaused());
        send(PLAY, 1);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= position);
        send(service.getStopAction(), -1);
        // Pausing also reports the position. Resuming the same index sends no TRACK event, because
        // the current track does not change.
        assertEquals(List.of("Paused Two", "POSITION_CHANGED", "Playing Two", "Stopped Two"), events);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void pauseWhilePreparingHoldsTheTrackUntilPlay() {
        // PLAY is sent without idling, so the player is still inside its 100 ms preparation when
        // PAUSE arrives.
        Intent play = new Intent(PLAY, null, app, AudioService.class)
                .putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", 1)
                .putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
        controller.withIntent(play).startCommand(0, 1);
        send(service.getPauseAction(), -1);     // before the track is prepared
        assertTrue(service.isPaused());
        send(PLAY, 1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // Starts on the last of the three tracks to test the edge at index 2.
        send(PLAY, 2);
        send(service.getNextAction(), -1);
        assertEquals(2, service.currentTrackIndex);         // repeat off: stays on the last

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(0, service.currentTrackIndex);         // wraps around
        send(service.getPreviousAction(), -1);
        assertEquals(2, service.currentTrackIndex);
        assertEquals("Three", service.getCurrentItem().title);

        // Shuffle is set on the playlist itself; the pick is random, so the test checks only that
        // playback left index 2.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getNextAction(), -1);
        assertNotEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void finishedTrackFollowsRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(PLAY, 1);
        // 5100 ms outlasts the 5000 ms track, so its completion fires; with ONE_TRACK the same
        // index plays again.
        idle(5100);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(5100);                                         // track 2 ends, track 3 follows
        assertEquals(2, service.currentTrackIndex);
        idle(5100);                                         // the last ends: playback stops
        assertTrue(service.isStopped());
    }

    @Test
    public void trackThatCannotBeOpenedEndsInErrorBroadcast() {
        // Makes opening episode 1's URI throw, so the failure happens while the data source is
        // being set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(HOST + "episode1.mp3"),
                new IOException("not found"));
        send(PLAY, 0);
        assertTrue(events.contains("ERROR"));
        // "Stopped One" must sit just before the final event, so the stop is broadcast ahead of
        // whatever comes last.
        assertEquals("Stopped One", events.get(events.size() - 2));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThroughTheManager() {
        // Without a bound playlist, the service has to obtain the one named by PLAYLIST_ID.
        service.setPlaylist(null);
        // The LOAD intent is aimed explicitly at this podcast's manager class and wrapped in a
        // PendingIntent for the service to fire.
        Intent load = new Intent("com.soldedex.andapps21.Podcast_1589786373_241972e1dd.PlaylistManager.action.LOAD");
        load.setClassName(app, "com.soldedex.andapps21.Podcast_1589786373_241972e1dd_PlaylistManager");
        Intent play = new Intent(PLAY, null, app, AudioService.class)
                .putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", 2)
                .putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, 0));
        // Cleared so getNextStartedService returns the intent sent through the pending intent, not
        // earlier starts.
        shadowOf(app).clearStartedServices();
        controller.withIntent(play).startCommand(0, 2);

        // The service fired the pending intent: the next started service carries the LOAD action.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        AudioService.onPlaylistLoaded(playlist);           // what the manager does after LOAD
        // Lets the service prepare and start track index 2 once the playlist is handed over.
        idle(200);
        assertEquals(playlist, service.getPlaylist());
        assertEquals("Three", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
