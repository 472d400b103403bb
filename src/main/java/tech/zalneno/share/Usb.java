package tech.zalneno.share;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

// USB tether discovery: sweeps the tethered /24 for a server whose /api/hello
// answers with the wanted PC id, and caches the found address per id.
final class Usb {
    public Usb(){}

    /**
     * Maps a PC id to its tethered address. It is concurrent because sweep threads write it and
     * TransportSelector reads it.
     */
    static final Map<String,String> hosts = new ConcurrentHashMap<>();

    public static boolean cablePlugged(Context c) {
        try {
            // A null receiver returns the last sticky USB_STATE intent without registering
            // anything.
            Intent s = c.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
            return s != null && s.getBooleanExtra("connected", false);
        } catch (Exception e) { return false; }
    }

    /**
     * Short timeouts (350 ms connect, 600 ms read) keep the sweep short. A null wantId accepts any
     * non-empty id. Every match is cached under the id it reported.
     */
    private static boolean answers(String host, int port, String wantId) {
        HttpURLConnection hc = null;
        try {
            hc = Net.open("http://" + host + ":" + port + "/api/hello", "GET", null, 350);
            hc.setReadTimeout(600);
            if (hc.getResponseCode() != 200) return false;
            String id = new JSONObject(Net.read(hc)).optString("id");
            if (!id.isEmpty() && (wantId == null || wantId.equals(id))) {
                hosts.put(id, host);
                return true;
            }
        } catch (Exception ignored) {
        } finally { if (hc != null) hc.disconnect(); }
        return false;
    }

    // Returns the PC's tethered address for this id (any PC when id is null),
    // or null. Skips the sweep when no tether interface is up.
    public static String find(String id, int port) {
        String tether = tetherIp();
        // No tether interface: drop the cached addresses.
        if (tether == null) { hosts.clear(); return null; }
        // Fast path: re-ask the last known address first.
        String known = id != null ? hosts.get(id) : null;
        // The cached address is re-checked before any sweep.
        if (known != null && answers(known, port, id)) return known;
        // Sweep the rest of our /24 with a bounded pool; the first host that
        // answers with the wanted id wins.
        AtomicReference<String> hit = new AtomicReference<>();
        java.util.concurrent.ExecutorService es = java.util.concurrent.Executors.newFixedThreadPool(32);
        String prefix = tether.substring(0, tether.lastIndexOf('.') + 1);
        for (int h = 1; h < 255; h++) {
            String cand = prefix + h;
            if (cand.equals(tether)) continue;
            // Once a hit is set, tasks that have not started skip their probe. Only the first
            // address set is kept.
            es.execute(() -> { if (hit.get() == null && answers(cand, port, id)) while (!hit.compareAndSet(null, cand) && hit.get() == null) {} });
        }
        es.shutdown();
        // Waits up to 6 s, then interrupts the rest. The result is null if nothing matched in
        // time.
        try { es.awaitTermination(6, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        es.shutdownNow();
        return hit.get();
    }

    // Our IPv4 address on the first rndis/usb/ncm interface that is up.
    public static String tetherIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) continue;
                String n = ni.getName().toLowerCase();
                // Only interfaces named rndis*, usb* or ncm* count as tether links.
                if (!n.startsWith("rndis") && !n.startsWith("usb") && !n.startsWith("ncm")) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
            }
        } catch (Exception ignored) {}
        return null;
    }
}
