package tech.zalneno.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the phone's system for the app under Robolectric: launches MainActivity from the
 * launcher intent, creates and starts every service the app asks for (Robolectric only records
 * those), and keeps the main looper running. Left out of the default test run; the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = Integer.getInteger("zalneno.port", 47800);
        long seconds = Long.getLong("zalneno.seconds", 600);
        app.getSharedPreferences("zalneno_share", 0).edit().putInt("port", port).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        boolean shown = false;
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < end) {
            pump(100);
            if (!shown && RecvService.server != null) {
                shown = true;
                System.out.println("Receiving at http://127.0.0.1:" + port + "/");
                System.out.println("Pairing code: " + Codes.display(new Prefs(app).code()));
            }
        }
    }

    /** Runs the main looper for about ms of real and looper time, serving services meanwhile. */
    static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            services();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        services();
    }

    /** Starts the services that the app asked for and destroys the ones it stopped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void services() {
        Application app = RuntimeEnvironment.getApplication();
        Intent in;
        while ((in = shadowOf(app).getNextStoppedService()) != null) destroy(in.getComponent().getClassName());
        while ((in = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class c = Class.forName(in.getComponent().getClassName());
                ServiceController s = running.get(c);
                if (s == null) running.put(c, s = Robolectric.buildService(c, in).create());
                s.withIntent(in).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (ServiceController<? extends Service> s : running.values().toArray(new ServiceController[0]))
            if (shadowOf(s.get()).isStoppedBySelf()) destroy(s.get().getClass().getName());
    }

    /** Destroys every service still running, so statics such as RecvService.server are cleared. */
    static void stopAll() {
        for (ServiceController<? extends Service> s : running.values()) s.destroy();
        running.clear();
    }

    static void destroy(String className) {
        running.entrySet().removeIf(e -> {
            if (!e.getKey().getName().equals(className)) return false;
            e.getValue().destroy();
            return true;
        });
    }
}
