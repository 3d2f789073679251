package com.soldedex.andapps21;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as a device would: the launcher, the screens it starts, and the
 * services they start or bind (real instances, fed the intents the app sends). Every started
 * service intent is kept in {@link #startedServices}.
 */
class AppRunner implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> startedServices = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Runs the downloads on their own thread, so a held host keeps them going while the test acts. */
    boolean downloadsInBackground;
    final AudioService audioService;
    final AudioCacheService cacheService;

    AppRunner() {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Every audio file plays as five seconds of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        forgetCacheMaps();
        // The intents the app binds them with. The cache is bound first: the audio service binds
        // it when created.
        cacheService = service(AudioCacheService.class);
        bind(cacheService, "com.soldedex.andapps21.AudioCache.action.START");
        bind(cacheService, null);
        audioService = service(AudioService.class);
        bind(audioService, "com.soldedex.andapps21.audio.action.START");
        bind(audioService, "com.soldedex.andapps21.audio.action.PLAY");
    }

    /** The cache maps are registered statically; a new run starts with none, as a new process does. */
    private static void forgetCacheMaps() {
        try {
            java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("sCacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void bind(Service service, String action) {
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Runs the main looper and hands started service intents to their services until both are quiet. */
    void pump() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            startedServices.add(intent);
            // Robolectric lists bindService intents too; a bare bind of a bound service starts nothing.
            String cls = intent.getComponent().getClassName();
            if (intent.getAction() != null || !(cls.equals(AudioService.class.getName())
                    || cls.equals(AudioCacheService.class.getName()))) {
                deliver(intent);
            }
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service s = service(cls.asSubclass(Service.class));
            if (s instanceof IntentService && (intent.getAction() == null || !intent.getAction().endsWith(".CANCEL"))) {
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                if (downloadsInBackground && s instanceof FileDownloader) {
                    new Thread(() -> {
                        try {
                            handle.invoke(s, intent);
                        } catch (ReflectiveOperationException e) {
                            throw new AssertionError(e);
                        }
                    }).start();
                } else {
                    handle.invoke(s, intent);
                }
            } else {
                s.onStartCommand(intent, 0, startedServices.size());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the activities and services, so none of their receivers hears the next test. */
    @Override
    public void close() {
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        pump();
    }

    /** Pumps until the condition holds (background tasks included), or fails after ten seconds. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The launcher as the system starts it. */
    ActivityController<MainActivity> launcher() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(controller);
        pump();
        return controller;
    }

    /** The launcher's list of podcasts. */
    static ListView list(Activity launcher) {
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Clicks the launcher's row with the title and builds the screen it starts. */
    Activity open(ActivityController<MainActivity> launcher, String title) {
        ListView list = list(launcher.get());
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                return start(shadowOf(launcher.get()).getNextStartedActivity()).get();
            }
        }
        throw new AssertionError("not listed: " + title);
    }

    /** Builds and shows the activity the intent names. */
    ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            activities.add(controller);
            pump();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The list screen's rows as "title | status" lines, laid out on a phone-sized screen. */
    static List<String> rows(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.status_text)).getText());
        }
        return rows;
    }

    /** The list screen's row at the position. */
    static View row(Activity screen, int position) {
        rows(screen);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }
}
