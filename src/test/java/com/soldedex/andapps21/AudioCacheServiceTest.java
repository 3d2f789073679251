/*
 * Tests the download cache by driving a real AudioCacheService the way the screens do: start()
 * builds, starts and binds it and selects the shared cache file, then each test sends action
 * intents and waits on the local broadcasts the cache emits. The recorder keeps every broadcast in
 * arrival order, and the helpers pick one out by action and extra or list one uri's status
 * changes. await plays the device's part, feeding each started service intent to one controller
 * per class and idling the main looper until a condition holds. tearDown unregisters both cache
 * map names, so the next test starts with none.
 */
package com.soldedex.andapps21;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.soldedex.andapps21.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The download cache, driven through AudioCacheService as the screens start and bind it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * CACHE is the file every test selects through start(); LEGACY is the file only
     * preloadedCacheIsMergedAndDeleted writes and merges; the extra names are the keys the service
     * reads from its intents and puts on its broadcasts.
     */
    private static final String P = "com.soldedex.andapps21.", CACHE = "audio_cache.dat",
            LEGACY = "Podcast_1589786373_241972e1dd_cache.dat", FROM_URI = P + "extra.FROM_URI",
            TO_PATH = P + "extra.TO_PATH", FILENAME = P + "extra.FILENAME";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Only savedCacheIsLoadedByANewInstance clears the recorded list, so everywhere else a lookup
     * can match a broadcast from earlier in the same test.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /** The services the cache started, one instance per class as on a device. */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * Shared by the cache service and every service it starts, and raised before each
     * startCommand, so no two starts get the same id.
     */
    private int startId;
    private TestHttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestHttpServer();
        IntentFilter filter = new IntentFilter();
        // Every broadcast name a test waits for or inspects must be listed here, or the recorder
        // never sees it.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent filter matches only if it holds every category the intent carries, so
        // broadcasts sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        start();
    }

    @After
    public void tearDown() {
        controller.destroy();
        for (ServiceController<?> c : running.values()) {
            c.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService.registerCacheMap(LEGACY, null);
        server.close();
    }

    /** Starts and binds the service and selects the shared cache file, as the episode screens do. */
    private void start() throws Exception {
        // The START intent runs before the bind, as when a screen starts the service and then
        // binds it.
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(P + "AudioCache.action.START")).create().startCommand(0, ++startId);
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(
                new Intent(app, AudioCacheService.class));
        service = (AudioCacheService) binder.serviceReference.get();
        service.switchCurrentFile(CACHE);
        // await empties the start queue before checking, so this returns once idling the looper
        // queues no further start.
        await(() -> shadowOf(app).peekNextStartedService() == null);
    }

    /**
     * Every action goes to the one cache instance with the uri in FROM_URI and autoplay off.
     */
    private void send(String action, String uri) {
        controller.withIntent(new Intent(P + "AudioCache.action." + action)
                .putExtra(FROM_URI, uri).putExtra(P + "extra.AUTOPLAY", false))
                .startCommand(0, ++startId);
    }

    /** Runs the services the cache started and the main looper until done holds. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent next;
            // All queued starts run before the looper idles; the first start of a class builds and
            // creates its controller, and later starts reuse it, so a service such as the
            // downloader keeps its state between intents.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Class cls = Class.forName(next.getComponent().getClassName());
                ServiceController c = running.get(cls);
                if (c == null) {
                    running.put(cls, c = Robolectric.buildService(cls, next).create());
                }
                c.withIntent(next).startCommand(0, ++startId);
            }
            // Idling delivers the broadcasts the services posted, and the sleep below gives worker
            // threads time to progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is ten seconds from the first call, counted across all pumping rounds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * value must not be null, since it is the receiver of equals; the first match in arrival order
     * wins.
     */
    private Intent broadcast(String name, String key, String value) {
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())
                    && value.equals(intent.getStringExtra(key))) {
                return intent;
            }
        }
        return null;
    }

    private Intent awaitBroadcast(String name, String key, String value) throws Exception {
        await(() -> broadcast(name, key, value) != null);
        return broadcast(name, key, value);
    }

    /**
     * CacheStatus.valueOf throws if a STATUS_CHANGE carries a name that is not one of its
     * constants.
     */
    private List<CacheStatus> statuses(String uri) {
        List<CacheStatus> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".STATUS_CHANGE")
                    && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                list.add(CacheStatus.valueOf(intent.getStringExtra(P + "extra.STATUS")));
            }
        }
        return list;
    }

    private Intent download(String uri) throws Exception {
        send("DOWNLOAD", uri);
        return awaitBroadcast("DOWNLOADED", FROM_URI, uri);
    }

    @Test
    public void downloadsAnItemToItsFile() throws Exception {
        byte[] audio = "ID3 first episode".getBytes();
        String uri = server.serve("/episode1.mp3", audio, "audio/mpeg");

        Intent downloaded = download(uri);

        // The exact list also proves that no status was reported twice.
        assertEquals(Arrays.asList(CacheStatus.QUEUED, CacheStatus.DOWNLOADING,
                CacheStatus.DOWNLOADED), statuses(uri));
        String path = downloaded.getStringExtra(TO_PATH);
        assertEquals(service.getLocalPath(uri), path);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.hasLocalFile(uri));
    }

    @Test
    public void secondRequestIsAnsweredFromTheCache() throws Exception {
        String uri = server.serve("/episode1.mp3", new byte[] {1, 2, 3}, "audio/mpeg");
        String path = download(uri).getStringExtra(TO_PATH);

        send("DOWNLOAD", uri);

        Intent cached = awaitBroadcast("ALREADY_IN_CACHE", FROM_URI, uri);
        assertEquals(path, cached.getStringExtra(TO_PATH));
        // No start is queued, so the downloader was never asked again.
        assertNull(shadowOf(app).getNextStartedService());
        // The request semaphore holds one permit, as after the first download alone, so the server
        // was not contacted a second time.
        assertEquals(1, server.requests.availablePermits());
        assertEquals(CacheStatus.READY, service.getItemStatus(uri));
        // No download is under way, so no ongoing notification stays.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String uri = server.serve("/episode1.mp3", new byte[4096], "audio/mpeg");
        // The held server keeps the transfer open, so the item can be seen as DOWNLOADING and
        // cancelled mid-transfer.
        server.hold();
        send("DOWNLOAD", uri);
        await(() -> service.getItemStatus(uri) == CacheStatus.DOWNLOADING
                && server.requests.availablePermits() == 1);

        service.cancelDownload(uri);
        await(() -> service.getItemStatus(uri) == CacheStatus.CANCELLED);
        // The downloader stopped itself on the cancel request; the transfer then ends, reporting
        // the cancel no second time.
        ServiceController<?> downloader = running.remove(FileDownloader.class);
        downloader.destroy();
        server.release();
        // IntentService runs its work on the thread of this private looper; joining it waits until
        // the released transfer has finished before the statuses are checked.
        java.lang.reflect.Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        ((Looper) looper.get(downloader.get())).getThread().join(10000);
        // Delivers any broadcast the ending transfer posted, so a late DOWNLOADED or second
        // CANCELLED would show up below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.CANCELLED), statuses(uri));
        assertNull(broadcast("DOWNLOADED", FROM_URI, uri));
        assertFalse(new File(service.getLocalPath(uri)).exists());
    }

    @Test
    public void deletesADownloadedItem() throws Exception {
        String uri = server.serve("/episode1.mp3", new byte[] {1, 2, 3}, "audio/mpeg");
        String path = download(uri).getStringExtra(TO_PATH);

        send("DELETE", uri);

        assertEquals(path, awaitBroadcast("DELETED", FROM_URI, uri).getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.hasLocalFile(uri));
        assertEquals(CacheStatus.READY, service.getItemStatus(uri));
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // One path is never served and the other is served as text/html; both must end in ERROR
        // with no file left behind.
        String missing = server.url("/missing.mp3");
        String page = server.serve("/page.mp3", "<html></html>".getBytes(), "text/html");
        for (String uri : new String[] {missing, page}) {
            send("DOWNLOAD", uri);
            await(() -> service.getItemStatus(uri) == CacheStatus.ERROR);
            assertFalse(new File(service.getLocalPath(uri)).exists());
        }
        assertNull(broadcast("DOWNLOADED", FROM_URI, page));
    }

    @Test
    public void savedCacheIsLoadedByANewInstance() throws Exception {
        String uri = server.serve("/episode1.mp3", new byte[] {1, 2, 3}, "audio/mpeg");
        String path = download(uri).getStringExtra(TO_PATH);
        // The save is asynchronous, so the SAVED broadcast for this file is awaited before the
        // instance is destroyed.
        AudioCacheService.requestSave(app, service);
        awaitBroadcast("SAVED", FILENAME, CACHE);
        controller.destroy();
        // A new process knows no cache map until it loads one.
        AudioCacheService.registerCacheMap(CACHE, null);
        // Cleared so the LOADED awaited below can only come from the new instance.
        broadcasts.clear();

        start();

        awaitBroadcast("LOADED", FILENAME, CACHE);
        assertEquals(CacheStatus.DOWNLOADED, service.getItemStatus(uri));
        assertEquals(path, service.getLocalPath(uri));
        assertTrue(service.hasLocalFile(uri));
    }

    @Test
    public void preloadedCacheIsMergedAndDeleted() throws Exception {
        String old = server.url("/old.mp3"), current = server.url("/current.mp3");
        // The preloaded map holds one retained, downloaded item whose path key is a bare file
        // name.
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        legacy.setPathKey(old, "old.mp3");
        legacy.setRetained(old, true);
        legacy.setStatus(old, CacheStatus.DOWNLOADED);
        try (OutputStream out = app.openFileOutput(LEGACY, Context.MODE_PRIVATE)) {
            legacy.write(out);
        }
        // This priority is set on the current map before the merge, so the merge must keep it.
        service.setItemPriority(current, 5000);

        service.preloadCache(LEGACY);

        awaitBroadcast("LOADED", FILENAME, LEGACY);
        // Deletion of the preloaded file can happen after LOADED is broadcast, so it is awaited
        // separately.
        await(() -> !app.getFileStreamPath(LEGACY).exists());
        assertEquals(CacheStatus.DOWNLOADED, service.getItemStatus(old));
        // A bare path key is resolved inside the service's cache directory.
        assertEquals(new File(service.getCacheDirectory(), "old.mp3").getPath(),
                service.getLocalPath(old));
        // The item's cache index equals the priority given to it before the merge, so preloading
        // did not overwrite it.
        assertEquals(5000, service.getCacheIndex(current));
    }
}
