package com.soldedex.andapps21;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Podcast 1589786373's playlist manager, driven by the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ID = "Podcast_1589786373_241972e1dd";
    private static final String ACTION = "com.soldedex.andapps21." + ID + ".PlaylistManager.action.";
    private static final String BROADCAST = "com.soldedex.andapps21." + ID + ".PlaylistManager.broadcast.";
    private static final String EXTRA = "com.soldedex.andapps21.PlaylistManager.extra.";
    private static final String FILE = ID + "_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Podcast_1589786373_241972e1dd_PlaylistManager manager;
    private PodcastHostServer host;

    @Before
    public void setUp() throws Exception {
        host = new PodcastHostServer();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Podcast_1589786373_241972e1dd_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** What the screen's expandPlaylist sends, after placing the skeleton playlist with the manager. */
    private Intent expandIntent() {
        Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(context);
        skeleton.id = ID + "/podcast_playlist_0";
        skeleton.itemClassName = "com.soldedex.andapps21." + ID + "_Episode";
        Podcast_1589786373_241972e1dd_PlaylistManager.setCurrentPlaylist(skeleton.build());
        return new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1589786373_241972e1dd_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1589786373_241972e1dd_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1589786373_241972e1dd_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1589786373_241972e1dd_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<String> received() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void expandBuildsFromFeedSavesAndLoadsBack() {
        assertTrue(Playlist.isExpandable(context, R.array.Podcast_1589786373_241972e1dd_track_types,
                R.array.Podcast_1589786373_241972e1dd_track_files));
        manager.onHandleIntent(expandIntent());

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(ID + "/podcast_playlist_0", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Podcast_1589786373_241972e1dd_PlaylistManager.readStatus(manager));
        Playlist expanded = Podcast_1589786373_241972e1dd_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals("Podcast 1589786373, episode 3", first.title);
        assertEquals("Placeholder episode 3 of podcast 1589786373.", first.description);
        assertEquals("Mon, 18 May 2020 09:00:00 +0000", first.date);
        assertEquals(1589792400000L, DateParser.parse(first.date).getTime());
        assertEquals("http://localhost:8765/episode3.mp3", first.uri);
        assertEquals("http://localhost:8765/episode1.mp3", expanded.getUri(2));

        Podcast_1589786373_241972e1dd_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Podcast_1589786373_241972e1dd_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals("PLAYLIST_LOADED", received().get(2));
        Playlist loaded = Podcast_1589786373_241972e1dd_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Podcast_1589786373_241972e1dd_PlaylistManager.readStatus(manager));
        assertEquals(expanded.id, loaded.id);
        assertEquals(3, loaded.size());
        assertEquals(first.date, loaded.getItem(0).date);
        assertEquals(expanded.getUri(2), loaded.getUri(2));
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception {
        Podcast_1589786373_241972e1dd_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(ID, null).build());
        manager.onHandleIntent(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Thread.sleep(20);
        manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"), received());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingFileIsNotFound() {
        manager.onHandleIntent(Podcast_1589786373_241972e1dd_PlaylistManager.createLoadIntent(context, FILE));

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), received());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringExpansion() throws Exception {
        host.hold();
        Intent expand = expandIntent();
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        assertTrue(host.requests.tryAcquire(10, TimeUnit.SECONDS));

        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 2);
        worker.join(10000);

        assertEquals(List.of("ERROR"), received());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast_1589786373_241972e1dd_PlaylistManager.readStatus(manager));
    }
}
