/*
 * Tests each podcast's playlist manager, one parameterized run per row of managers(). Each row
 * names the manager's static load-intent, status, get and set methods, which the test reaches by
 * reflection. setUp starts a local podcast host, records the five manager broadcasts and creates
 * the manager service. Tests hand intents straight to onHandleIntent on the calling thread, then
 * received idles the main looper so local broadcasts arrive. They check the broadcast order, the
 * STATUS extra, the status read through the manager and the static current playlist.
 */
package com.soldedex.andapps21;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Each podcast's playlist manager, driven by the intents its screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra prefix has no podcast id, unlike the action and broadcast prefixes built in the
     * constructor.
     */
    private static final String EXTRA = "com.soldedex.andapps21.PlaylistManager.extra.";

    /** Per podcast: its id and the names of its manager's static load-intent, status, get and set methods. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Row fields follow the constructor's parameters: variant suffix, then load-intent,
        // status, get and set method names; "{0}" labels each run by its variant.
        return Arrays.asList(new Object[][] {
                {"1589786373_241972e1dd", "createLoadIntent", "readStatus", "getCurrentPlaylist", "setCurrentPlaylist"},
                {"1589786458_cdd21333b1", "createLoadIntent", "getStatus", "getCurrentPlaylist", "setCurrentPlaylist"},
                {"1589786514_8519d54384", "createLoadIntent", "readStatus", "getCurrentPlaylist", "setCurrentPlaylist"},
                {"1589786680_7682390d71", "createLoadIntent", "readStatus", "getLoadedPlaylist", "setLoadedPlaylist"},
                {"1589786762_b31b2a74a3", "createLoadIntent", "getStatus", "getPlaylist", "setPlaylist"},
                {"1589786822_2893e26132", "createLoadIntent", "readStatus", "getCurrentPlaylist", "setCurrentPlaylist"},
                {"1589786886_675ba1de0a", "createLoadIntent", "readStatus", "getCurrentPlaylist", "setCurrentPlaylist"},
                {"1589786940_88800d2a15", "buildLoadIntent", "readStatus", "getCurrentPlaylist", "setCurrentPlaylist"},
                {"1590133769_40e0e134d5", "createLoadIntent", "readStatus", "getCurrentPlaylist", "setCurrentPlaylist"},
                {"1590133909_59ab7c81c7", "newLoadIntent", "getStatus", "getCurrentPlaylist", "setCurrentPlaylist"},
                {"1590133972_56d731435b", "buildLoadIntent", "readStatus", "getCurrentPlaylist", "setCurrentPlaylist"},
                {"1590134063_0e0a4c27cb", "createLoadIntent", "readStatus", "getCurrentPlaylist", "setCurrentPlaylist"},
                {"1590134149_be4e7fd18f", "newLoadIntent", "getStatus", "getCurrentPlaylist", "setCurrentPlaylist"},
                {"1590134246_510ca6d2fc", "createLoadIntent", "getStatus", "getLoadedPlaylist", "setLoadedPlaylist"},
                {"1590134303_549b1f8990", "createLoadIntent", "readStatus", "getCurrentPlaylist", "setCurrentPlaylist"},
                {"1590134351_9bc330dec7", "createLoadIntent", "loadStatus", "getCurrentPlaylist", "setCurrentPlaylist"},
        });
    }

    private final String number;
    private final String id;
    private final String action;
    private final String broadcast;
    private final String file;
    private final Class<? extends IntentService> managerClass;
    private final String loadIntentMethod, statusMethod, getMethod, setMethod;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private IntentService manager;
    private TestHttpServer host;

    public PlaylistManagerTest(String variant, String loadIntentMethod, String statusMethod, String getMethod,
            String setMethod) throws Exception {
        // Text before the first underscore of the variant, used in expected titles such as
        // "Podcast N, episode 3".
        number = variant.substring(0, variant.indexOf('_'));
        id = "Podcast_" + variant;
        action = "com.soldedex.andapps21." + id + ".PlaylistManager.action.";
        broadcast = "com.soldedex.andapps21." + id + ".PlaylistManager.broadcast.";
        // For variant v, the manager is com.soldedex.andapps21.Podcast_v_PlaylistManager and the
        // playlist file is Podcast_v_playlist.json.
        file = id + "_playlist.json";
        // A missing class throws ClassNotFoundException here, and a class that is not an
        // IntentService throws ClassCastException, failing that run at construction.
        managerClass = Class.forName("com.soldedex.andapps21." + id + "_PlaylistManager").asSubclass(IntentService.class);
        this.loadIntentMethod = loadIntentMethod;
        this.statusMethod = statusMethod;
        this.getMethod = getMethod;
        this.setMethod = setMethod;
    }

    @Before
    public void setUp() throws Exception {
        host = TestHttpServer.podcastHost();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers all five manager broadcasts, so an unexpected one still shows up in
        // received().
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(broadcast + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps whole intents, not just actions, so extras such as STATUS and PLAYLIST_ID
                // can be read later.
                broadcasts.add(intent);
            }
        }, filter);
        // Only onCreate runs; intents are never queued to IntentService's worker, because handle
        // calls onHandleIntent directly.
        manager = Robolectric.buildService(managerClass).create().get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Object callStatic(String method, Class<?>[] types, Object... args) throws Exception {
        // The null receiver requires a static method, and the parameter types must equal the
        // declared ones exactly, or getDeclaredMethod throws NoSuchMethodException.
        return managerClass.getDeclaredMethod(method, types).invoke(null, args);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        callStatic(setMethod, new Class<?>[] {Playlist.class}, playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) callStatic(getMethod, new Class<?>[0]);
    }

    private PlaylistStatus status() throws Exception {
        // The status method is looked up with a ContextWrapper parameter, and the manager itself
        // is passed as that context.
        return (PlaylistStatus) callStatic(statusMethod, new Class<?>[] {ContextWrapper.class}, manager);
    }

    private void handle(Intent intent) throws Exception {
        // getDeclaredMethod needs onHandleIntent declared in the manager class itself; the test
        // shares its package, so reflection may call it even when it is protected.
        managerClass.getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
    }

    private int array(String name) throws Exception {
        // Reads the int constant of the generated array resource named id + "_track_" + name, e.g.
        // the files or types array.
        return R.array.class.getField(id + "_track_" + name).getInt(null);
    }

    /** What the screen's expand method sends, after placing the skeleton playlist with the manager. */
    private Intent expandIntent() throws Exception {
        // The skeleton carries only an id and the item class; it is set as current before EXPAND
        // so the manager has a playlist to fill.
        Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(context);
        skeleton.id = id + "/podcast_playlist_0";
        skeleton.itemClassName = "com.soldedex.andapps21." + id + "_Episode";
        setCurrent(skeleton.build());
        // Passes resource ids of the four track arrays, the file name and the save flag, so a
        // successful expansion is followed by PLAYLIST_SAVED.
        return new Intent(action + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<String> received() {
        // Local broadcasts are delivered on the main looper, so it must idle first; the list
        // covers every broadcast so far, not only new ones.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(broadcast.length()));
        }
        return actions;
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException when no broadcast arrived.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void expandBuildsFromFeedSavesAndLoadsBack() throws Exception {
        assertTrue(Playlist.isExpandable(context, array("types"), array("files")));
        handle(expandIntent());

        // Expansion reports first and saving second; both happen within the one handled intent.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(id + "/podcast_playlist_0", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        assertEquals(3, expanded.size());
        AudioItem first = expanded.getItem(0);
        // Item 0 is episode 3 and index 2 is episode 1, so the expanded order runs from the last
        // episode down to the first.
        assertEquals("Podcast " + number + ", episode 3", first.title);
        assertEquals("Placeholder episode 3 of podcast " + number + ".", first.description);
        assertEquals("Mon, 18 May 2020 09:00:00 +0000", first.date);
        // The parser reads the zone offset, so the result is the exact instant in milliseconds
        // since the epoch.
        assertEquals(1589792400000L, DateParser.parse(first.date).getTime());
        assertEquals("http://localhost:8765/episode3.mp3", first.uri);
        assertEquals("http://localhost:8765/episode1.mp3", expanded.getUri(2));

        // Clearing the current playlist makes the load rebuild it from the saved file alone.
        setCurrent(null);
        handle((Intent) callStatic(loadIntentMethod, new Class<?>[] {Context.class, String.class}, context, file));
        // Index 2, because received still holds the two earlier broadcasts from the expansion.
        assertEquals("PLAYLIST_LOADED", received().get(2));
        Playlist loaded = current();
        // A playlist read back from file reports FRESH, unlike SAVED after the expansion.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(expanded.id, loaded.id);
        assertEquals(3, loaded.size());
        assertEquals(first.date, loaded.getItem(0).date);
        assertEquals(expanded.getUri(2), loaded.getUri(2));
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception {
        setCurrent(new Playlist.PlaylistBuilder(id, null).build());
        handle(new Intent(action + "SAVE").putExtra(EXTRA + "FILENAME", file));
        // The 20 ms pause makes the file older than the 10 ms MAX_AGE_MILLISECS sent with LOAD, so
        // it is reported as STALE.
        Thread.sleep(20);
        handle(new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"), received());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void fileWithoutHeaderIsAnErrorLoading() throws Exception {
        // Valid JSON with no header fields, so opening succeeds but reading the playlist fails.
        try (java.io.OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write("{}".getBytes("UTF-8"));
        }
        handle((Intent) callStatic(loadIntentMethod, new Class<?>[] {Context.class, String.class}, context, file));

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), received());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        // No file was written in this run, so the load finds nothing.
        handle((Intent) callStatic(loadIntentMethod, new Class<?>[] {Context.class, String.class}, context, file));

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), received());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringExpansion() throws Exception {
        host.hold();
        Intent expand = expandIntent();
        // Expansion waits on the host, so it runs on its own thread while the test sends CANCEL;
        // checked exceptions are rethrown unchecked because a Runnable cannot throw them.
        Thread worker = new Thread(() -> {
            try {
                handle(expand);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Waits until the expansion's request has reached the host, so CANCEL lands during the
        // expansion rather than before it.
        assertTrue(host.requests.tryAcquire(10, TimeUnit.SECONDS));

        // Sent through onStartCommand while the worker thread is still inside onHandleIntent.
        manager.onStartCommand(new Intent(action + "CANCEL"), 0, 2);
        // Waits up to 10 seconds for the worker to return before the broadcasts are checked.
        worker.join(10000);

        // Only ERROR arrives: neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED is broadcast once the
        // expansion is cancelled.
        assertEquals(List.of("ERROR"), received());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void expandAfterCancelIsCancelledOnce() throws Exception {
        // CANCEL comes before any expansion is under way, and the next EXPAND still ends cancelled
        // with a single ERROR broadcast.
        manager.onStartCommand(new Intent(action + "CANCEL"), 0, 2);
        handle(expandIntent());

        assertEquals(List.of("ERROR"), received());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
