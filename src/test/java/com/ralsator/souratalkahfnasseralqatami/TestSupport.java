package com.ralsator.souratalkahfnasseralqatami;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

//*****************************************************************************
//
// Test helper: does the host's part under Robolectric (GUIDE.md section 3):
// runs the services the code starts, binds the ones it binds, and serves
// the stand-in host (stubs/host) on localhost:8765.
//
//*****************************************************************************

final class TestSupport {
    private static HttpServer host;
    private static Application application;
    /**
     * One controller per service class, shared by the helpers and cleared whenever a new test
     * starts.
     */
    private static final Map<Class<?>, ServiceController<?>> running = new HashMap<>();

    private TestSupport() {
    }

    static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        // Each test gets a new Application, so a changed instance marks a new test.
        if (current != application) {
            application = current;
            // A new test: stop the last test's services and forget the state they left in statics.
            for (ServiceController<?> controller : running.values()) {
                try {
                    controller.destroy();
                } catch (RuntimeException ignored) {
                    // It belonged to the last test's application.
                }
            }
            running.clear();
            // The loop has no body; it only empties the queue of started services.
            while (shadowOf(current).getNextStartedService() != null) {
                // Drop what they started on the way out (the cache's last save).
            }
            // Both statics outlive the test's application; nulling them makes the next use build
            // fresh ones.
            clearStatic(LocalBroadcastManager.class, "mInstance");
            clearStatic(AudioCacheService.class, "cacheMaps");
        }
        return current;
    }

    /**
     * Fails the test if the field is missing, so a renamed field is not silently skipped.
     */
    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Serves stubs/host on localhost:8765 for the rest of the run.
    static synchronized void startHost() throws Exception {
        if (host != null) {
            return;
        }
        // Resolved against the working directory of the test run.
        final File root = new File("stubs/host").getAbsoluteFile();
        try {
            host = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        } catch (BindException e) {
            return; // Served already, by this run's other sandbox (its own copy of this class).
        }
        host.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getName();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                    : name.endsWith(".html") ? "text/html" : name.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream");
            byte[] body = Files.readAllBytes(file.toPath());
            // The whole file is read first, so the exact length can be sent.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        host.start();
    }

    // The one running instance of a (non-intent) service, created on first use.
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        app();
        ServiceController<?> controller = running.get(serviceClass);
        if (controller == null) {
            // Only created; start commands are given later, in runStartedServices.
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    // Lets the app's bindService(START or PLAY intent of serviceClass) connect to the running instance.
    // AudioService binds the cache when it is created, so the cache is bound first.
    static <T extends Service> T bind(Class<T> serviceClass) {
        if (serviceClass == AudioService.class) {
            bind(AudioCacheService.class);
        }
        T service = service(serviceClass);
        // AudioService and the cache use different action prefixes.
        String prefix = "com.ralsator.souratalkahfnasseralqatami."
                + (serviceClass == AudioService.class ? "audio" : "AudioCache") + ".action.";
        for (String action : new String[] {"START", "PLAY"}) {
            Intent intent = new Intent(prefix + action, null, app(), serviceClass);
            // The app may bind with either action, so both intents are mapped to the same binder.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app(), serviceClass), service.onBind(intent));
        }
        return service;
    }

    // Runs every service start recorded so far; returns how many ran.
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int runStartedServices() {
        int count = 0;
        Intent intent;
        // Starts made by the services run here join the queue and are run in the same loop.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            count++;
            try {
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(serviceClass)) {
                    // Each intent service start gets a fresh instance that handles one intent and
                    // is destroyed, as on a device.
                    Robolectric.buildIntentService((Class) serviceClass, intent).create().handleIntent().destroy();
                } else {
                    service((Class<Service>) serviceClass);
                    ((ServiceController<?>) running.get(serviceClass)).withIntent(intent).startCommand(0, count);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Posted work runs before the next start is taken.
            idle();
        }
        return count;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs services and the main looper until the condition holds (10 s at most).
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock time, since downloads and playback may progress on other threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            // Gives those threads time to progress between polls.
            Thread.sleep(20);
        }
    }
}
