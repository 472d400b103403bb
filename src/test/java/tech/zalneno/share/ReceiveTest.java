/*
 * Runs the receive service in-process and drives it over real loopback HTTP and UDP. The tests
 * cover pairing, uploads published to MediaStore Downloads, the browser page, mDNS advertising and
 * discovery, the foreground notification and its stop action, idle shutdown and recovery from a
 * busy port. Each test takes a fresh port pair from a static counter and writes it with a device
 * name into the preferences before ensure() and StartApp.services() start the service. stop()
 * clears the static hooks on RecvService so a listener, message or hold from one test cannot reach
 * the next. req() is the one HTTP helper, and pairing through it yields the bearer token that
 * later calls send.
 */
package tech.zalneno.share;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    /**
     * Static so the counter survives JUnit's new instance per test; each test claims P for HTTP
     * and P + 1, which udpResponderAnswersProbe sends to, then moves on by two.
     */
    static int next = 48100;
    int P; // each test its own pair of ports: a closed listener lingers for a moment
    Application app;

    @Before public void start() {
        stop(); // statics left by other tests (MainActivity sets the listeners)
        P = next;
        next += 2;
        app = RuntimeEnvironment.getApplication();
        // Port and name are committed before ensure() starts the service. "Phone" is the prefix of
        // the mDNS service name that startsInForegroundWithServerAndMdns looks up.
        app.getSharedPreferences("zalneno_share", 0).edit().putInt("port", P).putString("device_name", "Phone").commit();
        RecvService.ensure(app);
        // Every ensure() or stop action in these tests is followed by StartApp.services() before
        // any service state is asserted.
        StartApp.services();
    }

    @After public void stop() {
        StartApp.stopAll();
        // The chained assignment clears both hooks in one statement; a non-null listener also
        // keeps the service alive when idle, as stopsWhenIdleUnlessHeldOrWatched shows.
        RecvService.listener = RecvService.onUserStop = null;
        RecvService.lastMsg = null;
        // Released here so the next test's idle timer is not held open by a "session" hold left
        // from an earlier test.
        RecvService.setHold(false, null);
    }

    /** Sends one request; returns {status, body, content type}. */
    String[] req(String m, String path, String tok, String body, String... hdr) throws Exception {
        // The String overload encodes the body as UTF-8; a null body stays null, so no output
        // stream is opened and the request carries no body.
        return req(m, path, tok, body == null ? null : body.getBytes(UTF_8), hdr);
    }

    String[] req(String m, String path, String tok, byte[] body, String... hdr) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + P + path).openConnection();
        c.setRequestMethod(m);
        if (tok != null) c.setRequestProperty("Authorization", "Bearer " + tok);
        // hdr holds alternating names and values, e.g. {"X-File-Name", "two.txt"} sets one header.
        for (int i = 0; i < hdr.length; i += 2) c.setRequestProperty(hdr[i], hdr[i + 1]);
        if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body); }
        int code = c.getResponseCode();
        // For status 400 and above, HttpURLConnection throws from getInputStream, so the body is
        // read from the error stream instead.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        // The status is returned as a string, so assertions compare against "200", "401" and so
        // on.
        return new String[] {"" + code, new String(in.readAllBytes(), UTF_8), c.getContentType()};
    }

    static String pairJson(String code, String id) {
        // The sender name is always PC1, which also becomes the upload folder name under Download.
        return "{\"code\":\"" + code + "\",\"name\":\"PC1\",\"deviceId\":\"" + id + "\"}";
    }

    /** A six-digit code other than c. */
    static String miss(String c) {
        // Only the first digit changes, between 0 and 1, so the result always differs from c:
        // "512345" gives "012345", and "012345" gives "112345".
        return (c.charAt(0) == '0' ? "1" : "0") + c.substring(1);
    }

    /** Bytes of the Downloads item with that name in Download/Zalneno Share/<folder>/, read through its content Uri. */
    byte[] published(String folder, String name) throws Exception {
        Uri t = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // Matching is on display name plus relative path with its trailing slash. is_pending=0
        // keeps only finished items.
        try (Cursor c = app.getContentResolver().query(t, new String[] {"_id"}, "_display_name=? AND relative_path=? AND is_pending=0",
                new String[] {name, "Download/Zalneno Share/" + folder + "/"}, null)) {
            // The file name is the failure message, so a missing item shows which one.
            assertTrue(name, c.moveToFirst());
            // The row's _id is appended to the collection Uri, and the bytes are read through the
            // resolver rather than from a file path.
            try (InputStream in = app.getContentResolver().openInputStream(ContentUris.withAppendedId(t, c.getLong(0)))) {
                return in.readAllBytes();
            }
        }
    }

    @Test public void startsInForegroundWithServerAndMdns() throws Exception {
        RecvService s = RecvService.inst;
        assertTrue(RecvService.running);
        // The service must be in the foreground under RecvService.NID with the data-sync type.
        assertEquals(RecvService.NID, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, s.getForegroundServiceType());
        Notification n = shadowOf(s).getLastForegroundNotification();
        // The notification text carries the current pairing code in display form, e.g. "123 456".
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains(Codes.display(new Prefs(app).code())));
        // /api/hello needs no token. The (String) cast picks one overload, since a bare null would
        // fit both String and byte[].
        JSONObject hello = new JSONObject(req("GET", "/api/hello", null, (String) null)[1]);
        assertEquals(P, hello.getInt("port"));
        assertEquals(new Prefs(app).deviceId(), hello.getString("id"));
        // mDNS: our service advertised on the port, browsing for the type; a resolved peer pings the listener
        ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(NsdManager.class));
        // The first discovery listener registered for the service type stands in for the browsing
        // side.
        NsdManager.DiscoveryListener d = nsd.getDiscoveryListeners(Mdns.TYPE).get(0);
        AtomicInteger pings = new AtomicInteger();
        RecvService.listener = pings::incrementAndGet;
        String id = new Prefs(app).deviceId();
        NsdServiceInfo key = new NsdServiceInfo();
        // The key copies the registered name, "Phone-" plus the first 12 characters of the device
        // id, so the shadow can find that registration's listener.
        key.setServiceName("Phone-" + id.substring(0, 12));
        key.setServiceType(Mdns.TYPE);
        NsdServiceInfo svc = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key));
        assertEquals(P, svc.getPort());
        assertEquals(id, new String(svc.getAttributes().get("id"), UTF_8));
        d.onServiceFound(key);
        // The first resolve fails as already active, which makes the code schedule another resolve
        // on the main looper.
        nsd.getResolveListeners(key).get(0).onResolveFailed(key, NsdManager.FAILURE_ALREADY_ACTIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // another resolve was running: tried again
        // Index 1 is the listener of the retried resolve.
        NsdManager.ResolveListener r = nsd.getResolveListeners(key).get(1);
        r.onServiceResolved(svc); // our own advertisement is skipped
        assertEquals(0, pings.get());
        // Changing only the id attribute makes the same record look like another device, so the
        // listener fires exactly once.
        svc.setAttribute("id", "peer-id");
        r.onServiceResolved(svc);
        assertEquals(1, pings.get());
    }

    @Test public void pairsOnceWithOurCode() throws Exception {
        String code = new Prefs(app).code();
        String[] r = req("POST", "/api/pair", null, pairJson(code, "pc1"));
        assertEquals("200", r[0]);
        String tok = new JSONObject(r[1]).getString("token");
        // A successful pair consumes the code, so Prefs now hands out a different one.
        assertNotEquals(code, new Prefs(app).code());
        // The old code is refused even for a new device id.
        assertEquals("401", req("POST", "/api/pair", null, pairJson(code, "pc2"))[0]);
        // The token identifies the pairing, and /api/me returns the name sent in the pair body.
        assertEquals("PC1", new JSONObject(req("GET", "/api/me", tok, (String) null)[1]).getString("name"));
    }

    @Test public void uploadsWholeAndChunkedFiles() throws Exception {
        String tok = new JSONObject(req("POST", "/api/pair", null, pairJson(new Prefs(app).code(), "pc1"))[1]).getString("token");
        byte[] whole = new byte[300_000];
        // A seeded Random gives the same 300 000 bytes on every run.
        new java.util.Random(1).nextBytes(whole);
        // X-File-Name is percent-decoded, so "whole%20one.bin" is saved as "whole one.bin".
        String[] r = req("POST", "/api/upload", tok, whole, "X-File-Name", "whole%20one.bin");
        assertEquals("200", r[0]);
        assertEquals("whole one.bin", new JSONObject(r[1]).getString("saved"));
        // The transfer id t1 with total size 10 makes a 6-byte first chunk leave the file pending.
        String[] h = {"X-File-Name", "two.txt", "X-Transfer-Id", "t1", "X-File-Size", "10"};
        assertTrue(new JSONObject(req("POST", "/api/upload", tok, "hello ", h)[1]).getBoolean("pending"));
        // upload-status takes the same headers and reports the bytes held so far for t1: 6.
        assertEquals(6, new JSONObject(req("GET", "/api/upload-status", tok, (String) null, h)[1]).getLong("received"));
        // An offset of 2 does not match the 6 bytes held. The reply is 409 with the current count,
        // so a sender can resume from there.
        r = req("POST", "/api/upload", tok, "", "X-File-Name", "two.txt", "X-Transfer-Id", "t1", "X-Offset", "2");
        assertEquals("409", r[0]);
        assertEquals(6, new JSONObject(r[1]).getLong("received"));
        // The last 4 bytes at offset 6 bring the total to 10, equal to X-File-Size, which
        // completes and publishes the file.
        assertEquals("200", req("POST", "/api/upload", tok, "all!", "X-File-Name", "two.txt", "X-Transfer-Id", "t1",
                "X-File-Size", "10", "X-Offset", "6")[0]);

        // Both files land in the folder named after the sender, PC1.
        assertArrayEquals(whole, published("PC1", "whole one.bin"));
        assertEquals("hello all!", new String(published("PC1", "two.txt"), UTF_8));
        // recent() lists newest first, so the finished chunked file is at index 0, with the sender
        // and an incoming flag.
        JSONObject last = new Prefs(app).recent().getJSONObject(0);
        assertEquals("two.txt", last.getString("n"));
        assertEquals("PC1", last.getString("pc"));
        assertTrue(last.getBoolean("in"));
        // Only two entries: the two-chunk upload is recorded once, not per chunk.
        assertEquals(2, new Prefs(app).recent().length());
        String text = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(RecvService.NID)
                .extras.getString(Notification.EXTRA_TEXT);
        // The notification text is updated to name the last file and its sender.
        assertTrue(text, text.contains("two.txt") && text.contains("PC1"));

        assertEquals(2, new JSONObject(req("GET", "/api/me", tok, (String) null)[1]).getInt("files"));
        // A request with no Authorization header is refused with 401.
        assertEquals("401", req("POST", "/api/upload", null, "")[0]);
        assertEquals("401", req("GET", "/api/me", "nope", (String) null)[0]);
        // With nothing queued for this device, /api/outbox lists no files, and a download with no
        // arguments returns 404.
        assertEquals(0, new JSONObject(req("GET", "/api/outbox", tok, (String) null)[1]).getJSONArray("files").length());
        assertEquals("404", req("GET", "/api/download", tok, (String) null)[0]);
        r = req("GET", "/api/probe", null, (String) null);
        // /api/probe needs no token and returns 256 × 1024 = 262 144 characters.
        assertEquals(256 * 1024, r[1].length());
    }

    @Test public void udpResponderAnswersProbe() throws Exception {
        try (DatagramSocket u = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // With a 500 ms wait per try and at most 20 tries, the test gives the responder thread
            // up to about 10 seconds to bind.
            u.setSoTimeout(500);
            byte[] probe = "ZALNENO_SHARE?".getBytes(UTF_8);
            DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
            for (int i = 0; i < 20; i++) { // the responder binds on its own thread
                // The UDP responder listens on the port just above the HTTP port.
                u.send(new DatagramPacket(probe, probe.length, InetAddress.getByName("127.0.0.1"), P + 1));
                try { u.receive(in); break; } catch (java.net.SocketTimeoutException e) { /* retry */ }
            }
            // The reply must equal Net.helloPayload byte for byte; if no reply ever came, the
            // packet still has its empty 2048-byte buffer and the check fails.
            assertEquals(new String(Net.helloPayload(new Prefs(app)), UTF_8), new String(in.getData(), 0, in.getLength(), UTF_8));
        }
    }

    @Test public void servesBrowserPage() throws Exception {
        // Three entry paths, the root, /p and a share path with a code, all serve the same page
        // containing the API paths and element ids its script uses.
        for (String p : new String[] {"/", "/p", "/s/123456"}) {
            String[] r = req("GET", p, null, (String) null);
            assertEquals("200", r[0]);
            // r[2] is the Content-Type header, which must be HTML.
            assertTrue(r[2].startsWith("text/html"));
            for (String s : new String[] {"/api/pair", "/api/upload", "id=\"code\"", "id=\"name\"", "id=\"pair\"",
                    "id=\"files\"", "id=\"send\"", "id=\"log\""})
                assertTrue(p + " " + s, r[1].contains(s));
        }
    }

    @Test public void stopActionStopsReceiving() throws Exception {
        AtomicInteger heard = new AtomicInteger();
        RecvService.onUserStop = heard::incrementAndGet;
        Notification n = shadowOf(RecvService.inst).getLastForegroundNotification();
        // The first action on the foreground notification is the stop action; sending its
        // PendingIntent is what a user tap does.
        n.actions[0].actionIntent.send();
        StartApp.services();
        // Stopping calls onUserStop once, persists receiving as off, and drops the running flag
        // and the server.
        assertEquals(1, heard.get());
        assertFalse(new Prefs(app).recvEnabled());
        assertFalse(RecvService.running);
        assertNull(RecvService.server);
    }

    @Test public void stopsWhenIdleUnlessHeldOrWatched() throws Exception {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        // IDLE_MS is the idle timeout; the test idles the main looper by half of it or all of it.
        Duration half = Duration.ofMillis(RecvService.IDLE_MS / 2), all = Duration.ofMillis(RecvService.IDLE_MS);
        l.idleFor(half);
        req("GET", "/api/hello", null, (String) null); // activity restarts the timer
        // A full IDLE_MS has passed since start, but only half since the request, so the service
        // must still run.
        l.idleFor(half);
        StartApp.services();
        assertTrue(RecvService.running);
        // A hold keeps the service up through a full idle period even after wentBackground().
        RecvService.setHold(true, "session");
        RecvService.wentBackground();
        l.idleFor(all);
        StartApp.services();
        assertTrue(RecvService.running);
        RecvService.setHold(false, null);
        // A non-null listener alone also keeps it running.
        RecvService.listener = () -> { };
        RecvService.wentBackground();
        l.idleFor(all);
        StartApp.services();
        assertTrue(RecvService.running);
        RecvService.listener = null;
        // With no hold and no listener, a full idle period after going to the background stops the
        // service and clears the server.
        RecvService.wentBackground();
        l.idleFor(all);
        StartApp.services();
        assertFalse(RecvService.running);
        assertNull(RecvService.server);
    }

    @Test public void pairRules() throws Exception {
        Prefs pr = new Prefs(app);
        // Malformed JSON and an empty deviceId are both rejected with 400 before the code is
        // checked.
        assertEquals("400", req("POST", "/api/pair", null, "{oops")[0]);
        assertEquals("400", req("POST", "/api/pair", null, pairJson(pr.code(), ""))[0]);
        String code = pr.code();
        // Four wrong codes in a row each get 401 but stay below the lockout.
        for (int i = 0; i < 4; i++) assertEquals("401", req("POST", "/api/pair", null, pairJson(miss(code), "x"))[0]);
        // the code as shown, in Arabic-Indic digits with a space, pairs and clears the misses;
        // a loopback sender's own receive address and token make it a device to send back to
        assertEquals("200", req("POST", "/api/pair", null, "{\"code\":\"" + Codes.display(Codes.toArabicIndic(code))
                + "\",\"name\":\"Tab\",\"deviceId\":\"tab\",\"recvHost\":\"127.0.0.1\",\"recvPort\":47900,\"reverseToken\":\"rt\"}")[0]);
        // A successful pair that includes recvHost, recvPort and reverseToken stores the sender as
        // a Pc under its device id.
        Prefs.Pc back = pr.pc("tab");
        assertEquals("127.0.0.1:47900 rt", back.host + ":" + back.port + " " + back.token);
        // Pairing rotated the code, so the fresh one is read before counting misses again.
        code = pr.code();
        for (int i = 0; i < 4; i++) assertEquals("401", req("POST", "/api/pair", null, pairJson(miss(code), "x"))[0]);
        // Four misses leave the code unchanged; the successful pair above reset the count.
        assertEquals(code, pr.code());
        assertEquals("401", req("POST", "/api/pair", null, pairJson(miss(code), "x"))[0]);
        assertNotEquals(code, pr.code()); // the fifth miss in a row rotates the code and locks out
        // After lockout even the current correct code gets 429.
        assertEquals("429", req("POST", "/api/pair", null, pairJson(pr.code(), "x"))[0]);
    }

    @Test public void uploadRules() throws Exception {
        // The sender name "A/B" contains a slash; its token comes from the reply.
        String[] r = req("POST", "/api/pair", null, "{\"code\":\"" + new Prefs(app).code() + "\",\"name\":\"A/B\",\"deviceId\":\"ab\"}");
        String tok = new JSONObject(r[1]).getString("token");
        // a sender name with a slash is one folder; a file name with a path keeps its last part; "bearer" in any case
        assertEquals("200", req("POST", "/api/upload", null, "x", "Authorization", "bearer " + tok, "X-File-Name", "..%2F..%2Fevil.txt")[0]);
        // The slash in the sender name becomes a space, matching Inbox.safeFolder("a/b") → "a b"
        // in RulesTest.
        assertEquals("x", new String(published("A B", "evil.txt"), UTF_8));
    }

    @Test public void busyPortIsRetriedOnNextStart() throws Exception {
        StartApp.stopAll();
        ServerSocket busy = null; // a closed listener lingers until its accept thread wakes
        // Binding P is tried up to 100 times, 20 ms apart (about 2 seconds), while the listener
        // closed by stopAll() lets go of the port.
        for (int i = 0; busy == null && i < 100; i++) try { busy = new ServerSocket(P); } catch (IOException e) { Thread.sleep(20); }
        try (ServerSocket b = busy) {
            RecvService.ensure(app);
            StartApp.services();
            // With P taken the service starts without a server, and lastMsg names the port.
            assertNull(RecvService.server);
            assertTrue(RecvService.lastMsg.contains("" + P));
        }
        // The try block has closed the blocking socket, so a second ensure() binds P and answers.
        RecvService.ensure(app);
        StartApp.services();
        assertEquals("200", req("GET", "/api/hello", null, (String) null)[0]);
    }
}
