package com.mivorio.dev879000.app1042425;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the app under Robolectric what Android does on a device: hands the bound services'
 * binders to bindService, runs started services (creating each once, destroying it when it stops
 * itself), their worker threads and the app's AsyncTasks, until nothing is left to run.
 */
public final class AppHost {
    /**
     * Keyed by class name; each service is created once and kept until run() destroys it.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, Integer> startIds = new HashMap<>();
    private static final Map<String, Boolean> bound = new HashMap<>();

    private AppHost() {
    }

    public static void install() {
        // The support library's broadcast manager is a static singleton: receivers of an earlier
        // test's screens must not hear this test's broadcasts.
        try {
            // The support library's private field name; if it is renamed, install fails with
            // IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        services.clear();
        startIds.clear();
        bound.clear();
        // AsyncTask background work runs inline on the calling thread, so run() completes it
        // without waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        // The cache service first: the player binds it when it is created.
        bind(new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.START", null, context, AudioCacheService.class));
        bind(new Intent("com.mivorio.dev879000.app1042425.audio.action.START", null, context, AudioService.class));
        bind(new Intent("com.mivorio.dev879000.app1042425.audio.action.PLAY", null, context, AudioService.class));
    }

    private static void bind(Intent intent) {
        Service service = service(intent).get();
        // Bound services are never destroyed by run(), even after stopSelf.
        bound.put(intent.getComponent().getClassName(), true);
        // bindService for this intent receives this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
            // Start ids count from 1 per service, as on a device.
            startIds.put(name, 0);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper, started services and background loopers until all are idle. */
    public static void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Capped at 100 rounds so work that keeps rescheduling itself cannot hang the test.
        for (int round = 0; round < 100; round++) {
            boolean worked = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                ServiceController<? extends Service> controller = service(intent);
                String name = intent.getComponent().getClassName();
                int startId = startIds.get(name) + 1;
                startIds.put(name, startId);
                controller.withIntent(intent).startCommand(0, startId);
                worked = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose thread has ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    worked = true;
                }
            }
            // Iterates over a copy because entries are removed inside the loop.
            for (String name : services.keySet().toArray(new String[0])) {
                Service service = services.get(name).get();
                if (!bound.containsKey(name) && shadowOf(service).isStoppedBySelf()
                        && shadowOf(service).getStopSelfId() == startIds.get(name)) {
                    services.remove(name).destroy();
                    worked = true;
                }
            }
            // Ends only after a round that did nothing, with the main looper idle.
            if (!worked && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Lets the given time pass on the main looper, running what falls due, then runs the rest. */
    public static void runFor(long millis) {
        // Timed messages due within the interval run; work they start is then drained by run().
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        run();
    }
}
