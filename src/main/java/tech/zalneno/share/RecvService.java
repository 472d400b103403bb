/*
 * Runs the receiving side as a foreground service. It starts a shared RecvServer, whose events
 * update the last message, the recent list, the notification and the wake lock. It also runs a
 * daemon thread that answers UDP discovery probes, and an Mdns instance. Static volatile fields
 * carry state between the service and outside callers, which learn of changes through the listener
 * Runnable. An idle timer stops the service after IDLE_MS unless a session hold or a listener is
 * present. ensure and stop set the persisted enabled flag and then start or stop the service.
 */
package tech.zalneno.share;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

public final class RecvService extends Service {
    static final String CH = "recv";
    static final int NID = 4781;
    static final String ACTION_START = "tech.zalneno.share.RECV_START";
    static final String ACTION_STOP = "tech.zalneno.share.RECV_STOP";
    /** Idle time after which the receiver stops itself. */
    static final long IDLE_MS = 10L * 60_000L;

    /**
     * Static so other code can read the status without binding, since onBind returns null.
     */
    static volatile boolean running;
    /**
     * Set in onStartCommand and cleared in onDestroy so that wentBackground can reach the live
     * instance.
     */
    static volatile RecvService inst;
    static volatile Runnable onUserStop;
    static volatile Runnable listener;
    static volatile String lastMsg;
    /**
     * Static so a repeated start command reuses the running server instead of opening the port
     * again; onDestroy stops and clears it.
     */
    static volatile RecvServer server;
    /** While set, the idle timer is not armed. */
    static volatile boolean hold;
    static volatile String sessionHint;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by touch; when it fires it records a message, notifies the listener and stops the
     * service, which leads to onDestroy.
     */
    private final Runnable idleOff = () -> {
        lastMsg = "الاستقبال اتوقف بعد فترة من غير نشاط";
        ping();
        stopSelf();
    };
    /**
     * Loop flag for the UDP thread, separate from the static running flag; onDestroy clears it so
     * the loop ends after its current receive or sleep.
     */
    private volatile boolean run;
    private volatile DatagramSocket udp;
    private Thread udpThread;
    private Mdns mdns;
    private Prefs prefs;
    private PowerManager.WakeLock wake;
    private WifiManager.MulticastLock mcast;

    public static void ensure(Context c) {
        new Prefs(c).recvEnabled(true);
        Intent in = new Intent(c, RecvService.class).setAction(ACTION_START);
        // From API 26 a start must go through startForegroundService, which obliges onStartCommand
        // to call startForeground promptly; it does so before opening any socket.
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(in);
        else c.startService(in);
    }

    public static void stop(Context c) {
        new Prefs(c).recvEnabled(false);
        hold = false;
        sessionHint = null;
        // stopService does not pass this intent to onStartCommand, so the user-stop path there is
        // not run; the service just stops and onDestroy follows.
        c.stopService(new Intent(c, RecvService.class).setAction(ACTION_STOP));
    }

    /**
     * Restarts the idle timer, unless a session holds the service open or a
     * listener is attached.
     */
    private void touch() {
        // Removing the pending timer first makes each call move the deadline to IDLE_MS from now
        // instead of stacking timers: activity at minute 0 and again at minute 4 gives a stop at
        // minute 14.
        handler.removeCallbacks(idleOff);
        if (!hold && listener == null) handler.postDelayed(idleOff, IDLE_MS);
    }

    /** Restarts the idle timer of the running instance, if any. */
    public static void wentBackground() {
        RecvService i = inst;
        if (i != null) i.touch();
    }

    /** Acquires the wake lock unless it is already held. */
    private void holdWake() {
        // Busy events can repeat, so a lock that is still held is kept; a stale, unheld one is
        // released and replaced.
        if (wake != null && wake.isHeld()) return;
        releaseWake();
        wake = Io.wake(this, "zalneno:recv");
    }

    private void releaseWake() {
        Io.release(wake);
        wake = null;
    }

    private void channel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CH, getString(R.string.recv_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        }
    }

    private Notification note() {
        // prefs is null only before the first start command sets it, and the code then shows as
        // empty.
        String code = prefs == null ? "" : Codes.display(prefs.code());
        String title = sessionHint != null ? sessionHint : getString(R.string.recv_notify);
        String text = lastMsg != null ? lastMsg : ("جاهز يستقبل · الكود " + code);
        // Request codes 0 and 1 keep the two PendingIntents distinct.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The stop button sends ACTION_STOP back to onStartCommand, the path that runs onUserStop.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, RecvService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(text)
                .setContentIntent(open).setOngoing(true).setColor(0xFF6D5DFC)
                .setOnlyAlertOnce(true);
        b.addAction(new Notification.Action.Builder(null, "إيقاف", stop).build());
        return b.build();
    }

    /**
     * Only pings the listener; the found result is not used.
     */
    static void onNetFound(RecvService s, Net.Found f) { s.ping(); }

    private void ping() {
        Runnable l = listener;
        if (l != null) l.run();
    }

    private void refreshNote() {
        // Failures to post the update are swallowed, so a server event handler does not throw from
        // here.
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NID, note());
        } catch (Exception ignored) {
        }
    }

    /**
     * Setting on to true stops touch from arming the timer, but a timer already pending stays
     * until the next touch removes it.
     */
    public static void setHold(boolean on, String message) {
        hold = on;
        sessionHint = message;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns before startForeground, so a stop intent never builds the foreground
        // notification.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            new Prefs(this).recvEnabled(false);
            hold = false;
            sessionHint = null;
            Runnable stop = onUserStop;
            if (stop != null) stop.run();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A start can arrive while the service is already running; the server, UDP thread and Mdns
        // are each guarded, so only missing parts are created.
        inst = this;
        prefs = new Prefs(this);
        prefs.recvEnabled(true);
        channel();
        if (Build.VERSION.SDK_INT >= 29) startForeground(NID, note(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NID, note());
        running = true;

        if (server == null) {
            RecvServer.Events ev = new RecvServer.Events() {
                @Override public void onFile(String sender, String name, long bytes) {
                    lastMsg = "وصل «" + name + "» من " + sender;
                    prefs.addRecent(name, bytes, sender, true, true);
                    touch();
                    ping();
                    refreshNote();
                }
                @Override public void onPaired(String pcName) {
                    lastMsg = "اتربط «" + pcName + "»";
                    touch();
                    ping();
                    refreshNote();
                }
                @Override public void onCodeChanged() {
                    ping();
                    refreshNote();
                }
                @Override public void onActivity(boolean busy) {
                    touch();
                    // true holds the wake lock across the busy period; false releases it.
                    if (busy) holdWake(); else releaseWake();
                    refreshNote();
                }
            };
            RecvServer srv = new RecvServer(this, prefs, ev);
            // server is assigned only after start succeeds, so a failure leaves it null and the
            // next start command tries again.
            try {
                srv.start();
                server = srv;
                lastMsg = null;
            } catch (Exception e) {
                // The failure message names the configured port; the listener is pinged, but the
                // notification is not refreshed here.
                lastMsg = "المنفذ " + prefs.port() + " مشغول";
                ping();
            }
        }
        startUdp();
        if (mdns == null) {
            mdns = new Mdns(this, prefs, new ServiceCallbacks(this));
            mdns.start();
        }
        touch();
        return START_NOT_STICKY;
    }

    private void startUdp() {
        // udpThread is never reset, so each instance starts at most one UDP thread.
        if (udpThread != null) return;
        run = true;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wm != null) {
            try {
                mcast = wm.createMulticastLock("zalneno-recv");
                // Not reference-counted, so the single release in onDestroy frees it; if creation
                // fails, mcast stays null and the thread still runs.
                mcast.setReferenceCounted(false);
                mcast.acquire();
            } catch (Exception ignored) {
                mcast = null;
            }
        }
        udpThread = new Thread(() -> {
            try {
                udp = Net.listenReplies(RecvService.this, prefs);
                // One buffer is reused for every packet; a datagram longer than 2048 bytes is cut
                // to that size.
                byte[] buf = new byte[2048];
                int fail = 0;
                while (run && udp != null && !udp.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udp.receive(p);
                        try {
                            String s = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
                            // Answer discovery probes with this device's hello payload.
                            if ("ZALNENO_SHARE?".equals(s)) {
                                byte[] rep = Net.helloPayload(prefs);
                                udp.send(new DatagramPacket(rep, rep.length, p.getAddress(), p.getPort()));
                            }
                            // A handled datagram resets fail and skips the sleep below, so
                            // consecutive probes are answered without delay.
                            fail = 0;
                            continue;
                        } catch (Exception ignored) { /* dropped one datagram; stay running */ }
                        fail = 0;
                    } catch (Exception ignored) {
                    }
                    // Reached after a receive or send error; when onDestroy closes the socket,
                    // receive throws and this check ends the loop instead of sleeping.
                    if (!run) break;
                    try { Thread.sleep(Io.backoffMs(fail, 200, 2000)); } catch (Exception ignored) {}
                    // fail counts consecutive errors and returns to zero after the next datagram
                    // that is read.
                    fail++;
                }
            } catch (Exception e) {
                // fall through to finally
            } finally {
                // Closes the socket on every exit path of the thread.
                try { if (udp != null) udp.close(); } catch (Exception ignored) {}
            }
        }, "zalneno-udp");
        udpThread.setDaemon(true);
        udpThread.start();
    }

    @Override public void onDestroy() {
        // Cleared only if it still refers to this instance, so a newer instance stays registered.
        if (inst == this) inst = null;
        running = false;
        run = false;
        handler.removeCallbacks(idleOff);
        releaseWake();
        try { if (udp != null) udp.close(); } catch (Exception ignored) {}
        try { if (mcast != null && mcast.isHeld()) mcast.release(); } catch (Exception ignored) {}
        mcast = null;
        if (mdns != null) { mdns.stop(); mdns = null; }
        // Because server is static, clearing it lets the next start build a fresh one.
        if (server != null) { server.stop(); server = null; }
        super.onDestroy();
    }
}
