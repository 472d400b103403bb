package tech.zalneno.share;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

// Picks the route to a paired PC: gathers candidate addresses ranked by
// expected speed, probes the top three one after another and uses the best
// that answers (falling back to the top-ranked one).
final class TransportSelector {
    public TransportSelector(){}

    /**
     * One route to try. measuredMBps stays 0 until probe() samples it; ok and probed are filled in
     * by probe().
     */
    public static final class Candidate {
        final String kind;      // usb | ethernet | wifi | wifi5 | lan | direct | hotspot
        final String host;
        final int port;
        double measuredMBps;
        double expectedMBps;
        double rttMs;
        boolean ok;
        boolean probed;

        public Candidate(String kind, String host, int port, double expected){
            this.kind = kind; this.host = host; this.port = port; expectedMBps = expected;
        }

        public String id(){ return kind + "://" + host + ":" + port; }

        /**
         * A measured value wins over the estimate: a hotspot expected at 8 but measured at 3.5
         * scores 3.5.
         */
        public double score(){ return measuredMBps > 0 ? measuredMBps : expectedMBps; }
    }

    public static final class Link {
        final String kind; final double mbps;
        public Link(String k, double m){ kind = k; mbps = m; }
    }

    // Sort key for gather(): the expected speed of a route.
    private static double speedOf(Candidate c){ return c.expectedMBps; }

    // Phone-side candidates: where this specific PC is expected to be reachable.
    public static List<Candidate> gather(Context ctx, Prefs.Pc pc, String tunnelHost, int tunnelPort) {
        List<Candidate> out = new ArrayList<>();
        Link local = localLink(ctx);
        // The stored address is used only with a non-empty host and a positive port.
        if (pc != null && pc.host != null && !pc.host.isEmpty() && pc.port > 0) {
            // The stored address counts as a cable route when USB discovery found the PC there.
            boolean isUsb = pc.host.equals(Usb.hosts.get(pc.id));
            String kind = isUsb ? "usb" : local.kind;
            double expect = isUsb ? 40.0 : local.mbps;
            out.add(new Candidate(kind, pc.host, pc.port, expect));
        }
        if (tunnelHost != null && !tunnelHost.isEmpty()) {
            // A zero or negative tunnel port falls back to 47800.
            int port = tunnelPort > 0 ? tunnelPort : Net.PORT;
            boolean dup = false;
            // The tunnel is skipped when the same host and port are already listed.
            for (Candidate c : out) if (c.host.equals(tunnelHost) && c.port == port) dup = true;
            if (!dup) out.add(new Candidate("direct", tunnelHost, port, 20));
        }
        // Hotspot gateway fallback: the phone is a client on a 192.168.49.x network.
        for (String a : Net.localIPv4()) {
            // The phone is a client on the hotspot, so .1 is taken as the gateway. It is added at
            // most once even with several 192.168.49.x addresses.
            if (a.startsWith("192.168.49.") && !a.equals("192.168.49.1")) {
                boolean dup = false;
                for (Candidate c : out) if (c.host.equals("192.168.49.1")) dup = true;
                if (!dup) {
                    int port = (pc != null && pc.port > 0) ? pc.port : Net.PORT;
                    out.add(new Candidate("hotspot", "192.168.49.1", port, 8));
                }
            }
        }
        // Descending by expected speed. Collections.sort is stable, so ties keep insertion order:
        // stored, tunnel, hotspot.
        Collections.sort(out, Comparator.comparingDouble(TransportSelector::speedOf).reversed());
        return out;
    }

    /**
     * Classifies the phone's own link. Ethernet wins ties, and "lan" at 12 is the default when
     * nothing is detected.
     */
    public static Link localLink(Context ctx) {
        double eth = 0, wifi = 0; boolean is5 = false;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            if (nis != null) for (NetworkInterface ni : Collections.list(nis)) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String n = (ni.getName() + " " + ni.getDisplayName()).toLowerCase();
                // 125 MB/s is 1 Gbps divided by 8.
                if (n.contains("eth") || n.contains("rndis") || n.contains("usb")) eth = Math.max(eth, 125); // ~1 Gbps class
                if (n.contains("wlan") || n.contains("wifi")) wifi = Math.max(wifi, 12);
            }
        } catch (Exception ignored) {}
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                if (info != null) {
                    // The link speed is not positive when unknown and is then ignored.
                    int link = info.getLinkSpeed(); // Mbps
                    if (link > 0) wifi = Math.max(wifi, link / 8.0);
                    int freq = 0;
                    // Guarded on its own, so if this fails the 5 GHz guess rests on link speed
                    // alone.
                    try { freq = info.getFrequency(); } catch (Exception ignored) {}
                    if (freq >= 5000 || link >= 200) is5 = true;
                }
            }
        } catch (Exception ignored) {}
        // Example: eth 125 against a 1200 Mbps Wi-Fi link gives "wifi5" at 150.
        if (eth > 0 && eth >= wifi) return new Link("ethernet", eth);
        if (wifi > 0) return new Link(is5 ? "wifi5" : "wifi", wifi);
        return new Link("lan", 12);
    }

    /**
     * Probes at most the first three candidates, in order and one at a time. Returns null only for
     * a null or empty list.
     */
    public static Candidate pick(Context ctx, List<Candidate> cands) {
        if (cands == null || cands.isEmpty()) return null;
        int n = 0;
        Candidate best = null;
        for (Candidate c : cands) {
            if (n++ >= 3) break;
            probe(c);
            // Only answering candidates count. The strict > keeps the earlier, higher-ranked one
            // on a tie.
            if (c.ok && (best == null || c.score() > best.score())) best = c;
        }
        // Nothing answered: fall back to the top-ranked candidate.
        if (best == null) return cands.get(0);
        return best;
    }

    /**
     * Step one checks /api/hello and sets ok and rttMs. Step two samples throughput and may fail
     * without clearing ok.
     */
    public static void probe(Candidate c) {
        c.probed = true;
        HttpURLConnection hc = null;
        try {
            long t0 = System.nanoTime();
            hc = Net.open("http://" + c.host + ":" + c.port + "/api/hello", "GET", null, 800);
            hc.setReadTimeout(800);
            int code = hc.getResponseCode();
            long t1 = System.nanoTime();
            // The round-trip time includes connection setup.
            c.rttMs = (t1 - t0) / 1e6;
            if (code != 200) return;
            c.ok = true;
            // From here score() uses the measured value, so a failed throughput sample leaves
            // 0.01, below any real sample.
            if (c.rttMs > 1.0) c.measuredMBps = Math.max(c.measuredMBps, 0.01);
        } catch (Exception e) {
            c.ok = false;
            return;
        } finally {
            if (hc != null) hc.disconnect();
        }
        // 256 KiB or 2 s, whichever first; no sample unless at least 32 KiB arrived.
        try {
            long t0 = System.nanoTime();
            hc = Net.open("http://" + c.host + ":" + c.port + "/api/probe", "GET", null, 800);
            hc.setReadTimeout(2000);
            if (hc.getResponseCode() != 200) return;
            byte[] buf = new byte[256 * 1024];
            long n = 0; int r;
            try (InputStream in = hc.getInputStream()) {
                // Stops at end of stream, after 2 s, or once 256 KiB have been counted.
                while ((r = in.read(buf)) > 0) { n += r; if (System.nanoTime() - t0 > 2_000_000_000L) break; if (n >= buf.length) break; }
            }
            double sec = (System.nanoTime() - t0) / 1e9;
            // Example: 256 KiB in 0.05 s is 0.25 MiB / 0.05 = 5 MB/s. Samples under 32 KiB or 20
            // ms are discarded.
            if (n >= 32 * 1024 && sec > 0.02) c.measuredMBps = (n / 1048576.0) / sec;
        } catch (Exception ignored) {
            // hello worked; the throughput sample is optional
        } finally {
            if (hc != null) hc.disconnect();
        }
    }
}
