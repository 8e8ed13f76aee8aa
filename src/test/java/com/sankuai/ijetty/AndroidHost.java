/*
 * Keeps Robolectric's application, activities and services moving for tests that drive an app from
 * outside. Services live in a map keyed by class name and are created on first start or bind.
 * Every change to that map is mirrored into the ActivityManager's list of running services by
 * publishRunning. Class names in the bound list keep their services alive through stop requests
 * until shutdown clears it. pump must be called for anything posted or requested by the app to
 * take effect; await and shutdown call it repeatedly.
 */
package com.sankuai.ijetty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Android's part for the container under Robolectric, and no more: runs the main looper, starts
 * activities with a data URI and destroys them when they finish, and creates, starts, binds and
 * destroys the services that the app starts, binds and stops (a bound service outlives
 * stopService, as on Android).
 */
public class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Kept in creation order, which is also the order publishRunning reports.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Names are added on every bind and removed only by shutdown, so a service bound once ignores
     * all later stop requests.
     */
    private final List<String> bound = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Increases with every start command, so the start ids are 1, 2, 3 and so on across all
     * services.
     */
    private int startId;

    /** Starts the activity with a data URI, as another app's VIEW intent would. */
    public <T extends Activity> T launch(Class<T> activityClass, String uri) {
        ActivityController<T> controller =
                Robolectric.buildActivity(activityClass, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create();
        activities.add(controller);
        return controller.get();
    }

    /** Delivers what is pending: main looper messages, destroys finished activities, then stops and starts services. */
    public void pump() {
        // The first idle runs queued main-looper messages, which may finish activities or start
        // and stop services for the steps below to handle.
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<? extends Activity> controller : activities) {
            // The isDestroyed check keeps a finished activity from being destroyed again on later
            // pumps.
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            String name = intent.getComponent().getClassName();
            // The stop request is consumed either way, but a bound service or one never created is
            // left alone.
            if (!bound.contains(name) && services.containsKey(name)) {
                services.remove(name).destroy();
                publishRunning();
            }
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Start requests for other packages are consumed and dropped.
            if (app.getPackageName().equals(intent.getComponent().getPackageName())) {
                service(intent).withIntent(intent).startCommand(0, ++startId);
            }
        }
        // A second idle delivers messages that the lifecycle calls above just posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Binds a client to the service of that intent, creating it if needed. */
    public IBinder bind(Intent intent) {
        bound.add(intent.getComponent().getClassName());
        // Creates the service if needed but does not call onStartCommand; the binder returned is
        // whatever onBind gives.
        return service(intent).get().onBind(intent);
    }

    /** Pumps until the condition holds; false after the timeout. */
    public boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Pumps before every check and sleeps 50 ms between rounds, so a condition that already
        // holds still costs one pump.
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Destroys every running service, as when the process ends, then pumps until their work is
     * done and a while longer, so that no late message reaches the next test.
     */
    public void shutdown(BooleanSupplier done) throws InterruptedException {
        // Clearing the bound names first means nothing survives: every service is destroyed and
        // the running list is published empty.
        bound.clear();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        publishRunning();
        if (!await(done, 20000)) {
            throw new IllegalStateException("services still busy");
        }
        // The condition never holds, so this just keeps pumping for 500 ms and its false result is
        // ignored.
        await(() -> false, 500);
    }

    /** How many broadcasts of that action the app has sent. */
    public int broadcasts(String action) {
        int count = 0;
        // Counts every broadcast recorded by the shadow application, not only those since the last
        // call.
        for (Intent intent : shadowApp.getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // The class is known only by name, hence the raw cast; an unknown name becomes an
                // IllegalArgumentException that carries that name.
                controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(name, e);
            }
            services.put(name, controller);
            publishRunning();
        }
        return controller;
    }

    private void publishRunning() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** For the launcher and tests: whether something listens on that port of 127.0.0.1. */
    public static boolean isOpen(int port) {
        // A completed connection means something listens; the socket is closed at once, and any
        // IOException, such as a refusal, gives false.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** For tests: whether a GET of that url answers with the text in its body. */
    public static boolean serves(String url, String text) {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body as UTF-8. Any IOException from opening or reading, including an
            // error status that openStream reports that way, gives false.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(text);
        } catch (IOException e) {
            return false;
        }
    }
}
