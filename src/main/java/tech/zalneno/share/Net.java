package tech.zalneno.share;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Discovery + first-pair primitives for the phone side.
 *
 * Discovery broadcasts a "ZALNENO_SHARE?" UDP probe first because it's cheap;
 * when nothing answers it can fall back to a unicast GET /api/hello sweep
 * across the subnet.
 */
final class Net {

    static final int PORT = 47800;

    public Net() {}

    /**
     * One unicast probe at {@code host} for a zalneno-share server. On hit,
     * records it into {@code found} (same dedup-by-id shape as
     * {@link #discover}).
     */
    public static void scanHost(String host, Map<String, Found> found) { probeHost(host, found); }

    /**
     * Build the mesueshare://pair deep link carrying host, port, pairing code,
     * device id and name.
     */
    public static String deepLink(String host, int port, String code, String id, String name) {
        return "mesueshare://pair?h=" + urlEncode(host) + "&p=" + port
                + "&c=" + Codes.normalize(code)
                + "&id=" + urlEncode(id) + "&n=" + urlEncode(name);
    }

    public static final class Found {
        String id, name, host, ver; int port, proto;
    }

    /** GET url with optional Bearer token. Throws HttpError on 4xx/5xx. */
    public static String get(String url, String token, int timeoutMs) throws IOException, HttpError {
        return read(open(url, "GET", token, timeoutMs));
    }

    public static JSONObject hello(String h, int port) throws IOException, org.json.JSONException, HttpError {
        return new JSONObject(get("http://" + h + ":" + port + "/api/hello", null, 2500));
    }

    /** Build the broadcast payload. */
    public static byte[] helloPayload(Prefs prefs) {
        try {
            return new JSONObject()
                .put("app", "zalneno-share").put("name", prefs.deviceName())
                .put("id", prefs.deviceId()).put("port", prefs.port())
                .put("ver", BuildConfig.VERSION_NAME).put("proto", 2)
                .toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) { return new byte[0]; }
    }

    /** mesueshare://hotspot deep link: hotspot SSID and password plus the pairing data. */
    public static String hotspotLink(String ssid, String password, String host,
                                     int port, String code, String id, String name) {
        return "mesueshare://hotspot?s=" + urlEncode(ssid) + "&w=" + urlEncode(password)
                + "&h=" + urlEncode(host) + "&p=" + port
                + "&c=" + Codes.normalize(code)
                + "&id=" + urlEncode(id) + "&n=" + urlEncode(name);
    }

    /** Human-readable size, e.g. "12.3 MB". */
    public static String human(long n) {
        if (n < 0) return "";
        if (n < 1024) return n + " B";
        if (n < 1048576) return String.format(Locale.US, "%.1f KB", n / 1024.0);
        if (n < 1073741824L) return String.format(Locale.US, "%.1f MB", n / 1048576.0);
        return String.format(Locale.US, "%.2f GB", n / 1073741824.0);
    }

    public static void ingest(Map<String, Found> found, String text, String fromHost) {
        try {
            JSONObject m = new JSONObject(text);
            if (!"zalneno-share".equals(m.optString("app"))) return;
            Found f = new Found();
            f.id = m.optString("id"); f.name = m.optString("name");
            f.port = m.optInt("port", PORT); f.ver = m.optString("ver");
            f.host = fromHost; f.proto = m.optInt("proto", 1);
            if (!f.id.isEmpty()) synchronized (found) { found.put(f.id, f); }
        } catch (Exception ignore) {}
    }

    /**
     * One unicast probe: a quick TCP connect first so that, with no server on
     * this exact host, we fail in ~450ms instead of waiting on the HTTP
     * timeout of {@link #hello}. If the port accepts, we confirm with
     * {@link #hello}; a stray open port serving something else just fails
     * the "app" check and is ignored.
     */
    private static void probeHost(String h, Map<String, Found> found) {
        try (java.net.Socket s = new java.net.Socket()) {
            s.connect(new java.net.InetSocketAddress(h, PORT), 450);
        } catch (Exception noServer) { return; }
        try {
            JSONObject r = hello(h, PORT);
            if (!"zalneno-share".equals(r.optString("app"))) return;
            Found f = new Found();
            f.id = r.optString("id"); f.name = r.optString("name");
            f.port = r.optInt("port", PORT); f.ver = r.optString("ver");
            f.host = h; f.proto = r.optInt("proto", 1);
            if (!f.id.isEmpty()) synchronized (found) { found.put(f.id, f); }
        } catch (Exception ignore) {}
    }

    /**
     * A UDP socket bound to {@code prefs.port() + 1} with broadcast enabled,
     * for collecting replies. The caller closes it when done.
     */
    public static DatagramSocket listenReplies(Context ctx, Prefs prefs) throws SocketException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.setBroadcast(true);
        try { s.bind(new java.net.InetSocketAddress(prefs.port() + 1)); } catch (SocketException e) { s.close(); throw e; }
        return s;
    }

    // ===== discovery =====================================================

    /** Site-local IPv4 addresses on up, non-loopback interfaces. */
    public static List<String> localIPv4() {
        List<String> out = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces == null) return out;
            for (NetworkInterface ni : Collections.list(ifaces)) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress a = ia.getAddress();
                    if (a instanceof Inet4Address && a.isSiteLocalAddress())
                        out.add(a.getHostAddress());
                }
            }
        } catch (Exception ignore) {}
        return out;
    }

    /** This device's first local IPv4, or 127.0.0.1 when there is none. */
    public static String primaryIp() {
        List<String> l = localIPv4();
        return l.isEmpty() ? "127.0.0.1" : l.get(0);
    }

    /** Probe a known peer's /api/me with its bearer token. Returns the JSON. */
    public static JSONObject me(Prefs.Pc pc) throws IOException, org.json.JSONException, HttpError {
        return new JSONObject(get("http://" + pc.host + ":" + pc.port + "/api/me", pc.token, 2500));
    }

    /** POST /api/pair. Sends recv coords + reverse token when we're hosting. */
    public static JSONObject pair(String h, int port, String code, String alias, String deviceId,
                                  String recvHost, int recvPort, String reverseToken)
            throws IOException, org.json.JSONException, HttpError {
        JSONObject body = new JSONObject()
            .put("code", code).put("name", alias).put("deviceId", deviceId)
            .put("platform", "android").put("proto", 2);
        if (recvHost != null) body.put("recvHost", recvHost);
        if (recvPort > 0) body.put("recvPort", recvPort);
        if (reverseToken != null) body.put("reverseToken", reverseToken);
        HttpURLConnection c = open("http://" + h + ":" + port + "/api/pair", "POST", null, 6000);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        c.setFixedLengthStreamingMode(data.length);
        try (OutputStream os = c.getOutputStream()) { os.write(data); }
        return new JSONObject(read(c));
    }

    public static final class HttpError extends Exception {
        final int code; final String body;
        public HttpError(int code, String body) { super("HTTP " + code); this.code = code; this.body = body; }
    }

    public static HttpURLConnection open(String url, String method, String token, int timeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(timeout);
        c.setReadTimeout(Math.max(timeout, 15000));
        c.setUseCaches(false);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    public static String read(HttpURLConnection c) throws IOException, HttpError {
        int code = c.getResponseCode();
        String body = "";
        try (InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
            if (is != null) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096]; int n;
                while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                body = bo.toString("UTF-8");
            }
        } finally { c.disconnect(); }
        if (code >= 400) throw new HttpError(code, body);
        return body;
    }

    /**
     * Unicast sweep of the /24 (hosts 1-254, skipping our own) for networks
     * that drop broadcast traffic. Probes run on a pool and get up to 6 s to
     * finish before the rest are cancelled.
     */
    private static void scan(WifiManager wm, Map<String, Found> found) {
        if (wm == null) return;
        try {
            android.net.DhcpInfo d = wm.getDhcpInfo();
            if (d == null) return;
            int ip = d.ipAddress;
            if (ip == 0) return;
            String base = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "."
                    + ((ip >> 16) & 0xff) + ".";
            int self = (ip >> 24) & 0xff;
            java.util.concurrent.ExecutorService pool =
                Io.pool("scan", 8, 16, 256);
            try {
                for (int i = 1; i < 255; i++) {
                    if (i == self) continue;
                    try { pool.execute(new DualArgRunnable(base + i, found, 3)); } catch (Exception ignore) {}
                }
                pool.shutdown();
                pool.awaitTermination(6, java.util.concurrent.TimeUnit.SECONDS);
            } finally {
                pool.shutdownNow();
            }
        } catch (Exception ignore) {}
    }

    /**
     * Find servers. Broadcasts a "ZALNENO_SHARE?" UDP probe to the on-link segment
     * and collects replies for {@code wait} ms (clamped to 300-800); on an empty
     * result (common on hotspots) falls back to a unicast HTTP sweep of the subnet.
     */
    public static List<Found> discover(Context ctx, int wait) { return discover(ctx, wait, true); }

    /** @param deepScan whether to unicast-sweep the /24 when broadcast
     *                 finds nothing. */
    public static List<Found> discover(Context ctx, int wait, boolean deepScan) {
        Map<String, Found> found = new LinkedHashMap<>();
        WifiManager wm = (WifiManager) ctx.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        int w = Math.max(300, Math.min(wait, 800));
        WifiManager.MulticastLock lock = null;
        try {
            if (wm != null) {
                lock = wm.createMulticastLock("zalneno-share");
                lock.setReferenceCounted(false);
                lock.acquire();
            }
            try (DatagramSocket sock = new DatagramSocket()) {
                sock.setBroadcast(true);
                sock.setSoTimeout(Math.min(400, w));
                byte[] probe = "ZALNENO_SHARE?".getBytes(StandardCharsets.US_ASCII);
                List<InetAddress> targets = new ArrayList<>();
                targets.add(InetAddress.getByName(System.getProperty("zalneno.broadcast", "255.255.255.255")));
                InetAddress sub = subnetBroadcast(wm);
                if (sub != null) targets.add(sub);
                for (InetAddress t : targets) {
                    try { sock.send(new DatagramPacket(probe, probe.length, t, PORT + 1)); }
                    catch (Exception ignore) {}
                }
                long deadline = System.currentTimeMillis() + w;
                byte[] buf = new byte[2048];
                while (System.currentTimeMillis() < deadline) {
                    try {
                        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                        sock.receive(pkt);
                        String txt = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.UTF_8);
                        ingest(found, txt, pkt.getAddress().getHostAddress());
                    } catch (SocketTimeoutException to) { /* loop to deadline */ }
                }
            }
        } catch (Exception ignore) {
        } finally {
            if (lock != null) try { lock.release(); } catch (Exception ignore) {}
        }
        // Hotspot / broadcast-filtered networks: fall back to a HTTP /24 sweep.
        if (deepScan && found.isEmpty()) scan(wm, found);
        return new ArrayList<>(found.values());
    }

    private static InetAddress subnetBroadcast(WifiManager wm) {
        if (wm == null) return null;
        try {
            android.net.DhcpInfo d = wm.getDhcpInfo();
            if (d == null || d.ipAddress == 0) return null;
            int ip = d.ipAddress, mask = d.netmask == 0 ? 0xFFFFFF : d.netmask;
            int bcast = (ip & mask) | (~mask);
            byte[] b = new byte[4]; for (int i = 0; i < 4; i++) b[i] = (byte) ((bcast >> (8 * i)) & 0xff);
            return InetAddress.getByAddress(b);
        } catch (Exception e) { return null; }
    }

    /** GET /api/upload-status for a per-file resume probe. */
    public static long uploadStatus(Prefs.Pc pc, String transferId, String name, long size) {
        try {
            HttpURLConnection c = open("http://" + pc.host + ":" + pc.port + "/api/upload-status",
                                       "GET", pc.token, 4000);
            c.setRequestProperty("X-Transfer-Id", transferId);
            c.setRequestProperty("X-File-Name",
                    java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            c.setRequestProperty("X-File-Size", Long.toString(size));
            JSONObject j = new JSONObject(read(c));
            return j.optLong("received", 0);
        } catch (Exception e) { return 0; }
    }

    // ===== host transport =================================================

    public static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(Codes.hexByte(b));
            return sb.toString();
        } catch (Exception e) { return s; }
    }

    public static String shortUrl(String h, int port, String code) {
        return "http://" + h + ":" + port + "/s/" + Codes.normalize(code);
    }

    private static String urlEncode(String s) {
        try { return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return s; }
    }
}
