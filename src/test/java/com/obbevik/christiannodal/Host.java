/*
 * Wires real services and activities together inside Robolectric. service() builds each service
 * class once, keeps it in a map and registers its onBind result, so an activity's bindService
 * receives that binder. run() drains the intents queued by startService or PendingIntent.send and
 * routes each one to the cached instance of its target class. Because run() idles the main looper
 * before every intent, work posted while one intent is handled is processed in the next round.
 * Create a Host before any activity touches LocalBroadcastManager, because the constructor clears
 * its singleton.
 */
package com.obbevik.christiannodal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Joins the app's parts under Robolectric as Android does: a bound service hands its real binder to
 * the activity, and every intent sent with startService (or a PendingIntent) reaches the service.
 */
final class Host {
    /**
     * Robolectric's application for the current test; every intent and binding below uses it as
     * the context.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class, so repeated intents reach the same object and its
     * state, as with a started service on a device.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts onStartCommand calls across all non-IntentService services, so each delivery gets a
     * fresh id starting at 1.
     */
    private int startId;

    /** A new application each test: LocalBroadcastManager, a process-wide singleton, starts anew too. */
    Host() {
        try {
            // Without this reset, getInstance would keep returning the manager built for an
            // earlier test's application, together with its receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field cannot be found or set, construction fails and the test stops here
            // instead of running with a shared manager.
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service, created (and its binder offered to bindService) on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate. The service is cached only after that succeeds, so a failing
            // onCreate leaves no entry in the map.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            // onBind is called once, with a plain intent. A null binder means nothing is
            // registered for bindService.
            IBinder binder = service.onBind(new Intent(app, type));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
            }
        }
        return type.cast(service);
    }

    /** Delivers every started-service intent and main-thread message until none is left. */
    void run() throws Exception {
        // The loop is bounded at 100 rounds, so a chain of services that keep starting each other
        // cannot run forever; any intents left after that stay queued.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // run() returns only when the looper has just been idled and the started-service queue
            // is empty.
            if (intent == null) {
                return;
            }
            // The target is found from the intent's component class name, so every delivered
            // intent must name a component.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is invoked by reflection, synchronously on
                // this thread, which keeps handling in step with the rest of run().
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Flags of 0 mark a normal start rather than a redelivery.
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }
}
