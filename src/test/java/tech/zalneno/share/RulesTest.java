/*
 * Checks rules with no service running. These cover code normalizing and comparison, the Prefs
 * code lifecycle and pairing records, and Inbox file and folder names. They also cover the Io
 * helpers (copy, trimmed log file, backoff, stream count, meter, watchdog), TransportSelector
 * gathering and probing, and Qr link parsing. Watchdog timing is driven by idling the main looper
 * through idle(). Transport probing uses a real JDK HttpServer on loopback.
 */
package tech.zalneno.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: codes, prefs, inbox names, I/O helpers, route choice, QR links. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void codes() {
        // Bidi marks, spaces and dashes are dropped, and Arabic-Indic and extended Arabic-Indic
        // digits map to ASCII, so the mixed input yields "123456".
        assertEquals("123456", Codes.normalize("\u200F١٢ 3-4۵\u06F6\u200E"));
        // Non-digits are dropped rather than rejecting the input, and null gives an empty string.
        assertEquals("12", Codes.normalize("1a2"));
        assertEquals("", Codes.normalize(null));
        assertTrue(Codes.equal("١٢٣-٤٥٦", "123456"));
        assertFalse(Codes.equal("123457", "123456"));
        // equal() needs exactly six digits on both sides: two identical five-digit strings still
        // compare false.
        assertFalse(Codes.equal("12345", "12345"));
        assertFalse(Codes.equal("1234567", "123456"));
        // Six digits are shown as two groups of three in ASCII. Input without six digits just
        // loses its spaces: "12 345" gives "12345".
        assertEquals("123 456", Codes.display("۱۲۳۴۵۶"));
        assertEquals("12345", Codes.display("12 345"));
        assertEquals(123, Codes.parseInt("١٢٣", -1));
        assertEquals(-1, Codes.parseInt("x", -1));
        // A value past the int range falls back to the default, -1.
        assertEquals(-1, Codes.parseInt("99999999999", -1));
        Locale before = Locale.getDefault();
        // selfCheck() returns null when its checks pass and leaves the default Locale as it found
        // it.
        assertNull(Codes.selfCheck());
        assertEquals(before, Locale.getDefault());
    }

    @Test public void prefsCodePairingAndTokens() {
        Prefs p = new Prefs(app);
        SharedPreferences sp = app.getSharedPreferences("zalneno_share", 0);
        long now = System.currentTimeMillis();
        String c = p.code();
        assertTrue(Codes.isAscii6(c));
        // The code is six ASCII digits and stays the same between calls until it expires.
        assertEquals(c, p.code());
        // The expiry falls between 10 and 11 minutes ahead (600 000 to 660 000 ms).
        assertTrue(p.codeExpires() >= now + 600000 && p.codeExpires() < now + 660000);
        sp.edit().putString("code", "١٢٣ ٤٥٦").commit();
        // A stored code in other digits is normalized and written back normalized.
        assertEquals("123456", p.code());
        assertEquals("123456", sp.getString("code", null));
        sp.edit().putString("code", "12a45").commit();
        // A stored value that is not six digits is replaced by a fresh valid code.
        assertTrue(Codes.isAscii6(p.code()));
        sp.edit().putLong("code_exp", now - 1).commit();
        // An expiry in the past makes code() issue a new code with a new expiry.
        p.code();
        assertTrue(p.codeExpires() > now);
        // no way back to the sender: nothing mirrored
        assertEquals("جهاز", p.pairIn("d1", "", "win", "", 0, null, 0, "tokA").name);
        assertTrue(p.pcs().isEmpty());
        // host and send token known: mirrored as a Pc with default port and proto
        p.pairIn("d1", "Other", "win", "10.0.0.5", 0, "send1", 0, "tokB");
        Prefs.Pc pc = p.pc("d1");
        // The Pc name is still the default from d1's first pairing, not "Other".
        assertEquals("جهاز|10.0.0.5|47800|send1|2|", pc.name + "|" + pc.host + "|" + pc.port + "|" + pc.token + "|" + pc.proto + "|" + pc.folder);
        pc.folder = "Kept";
        p.upsert(pc);
        // A re-pair with empty host, null send token, port 5000 and proto 3 keeps the host, the
        // send token and the user-set folder, and takes the new port and proto.
        p.pairIn("d1", "x", "win", "", 5000, null, 3, "tokC");
        pc = p.pc("d1");
        assertEquals("10.0.0.5|5000|send1|3|Kept", pc.host + "|" + pc.port + "|" + pc.token + "|" + pc.proto + "|" + pc.folder);
        // tokC replaced tokB for d1, and empty or null tokens match nobody.
        assertNull(p.byToken("tokB"));
        assertNull(p.byToken(""));
        assertNull(p.byToken(null));
        List<Prefs.Inbound> in = p.inbound();
        // The stored token hash is upper-cased, yet the lookup below still finds d1, so hash
        // comparison ignores case.
        in.get(0).tokenHash = in.get(0).tokenHash.toUpperCase();
        p.saveInbound(in);
        assertEquals("d1", p.byToken("tokC").id);
    }

    @Test public void inboxNames() throws Exception {
        // Both backslash and slash count as separators, and only the last part is kept.
        assertEquals("c.txt", Inbox.safeFile("a\\b/c.txt"));
        // A name that reduces to nothing usable becomes "file"; a colon becomes a space.
        assertEquals("file", Inbox.safeFile(".."));
        assertEquals("file", Inbox.safeFile(null));
        assertEquals("a b.txt", Inbox.safeFile("a:b.txt"));
        // File names are cut to 180 characters, folder names to 40.
        assertEquals(180, Inbox.safeFile("x".repeat(300)).length());
        assertEquals("a b", Inbox.safeFolder("a/b"));
        // A folder name of only a slash and spaces falls back to the fixed default name.
        assertEquals("جهاز", Inbox.safeFolder(" / "));
        assertEquals(40, Inbox.safeFolder("y".repeat(50)).length());
        File dir = Files.createTempDirectory("inbox").toFile();
        assertEquals("a.pdf", Inbox.unique(dir, "a.pdf").getName());
        new File(dir, "a.pdf").createNewFile();
        // Taken names get " (n)" before the extension, starting at 2 and counting up.
        assertEquals("a (2).pdf", Inbox.unique(dir, "a.pdf").getName());
        new File(dir, "a (2).pdf").createNewFile();
        assertEquals("a (3).pdf", Inbox.unique(dir, "a.pdf").getName());
        new File(dir, ".bashrc").createNewFile();
        // ".bashrc" is treated as having no extension, so the suffix goes at the end.
        assertEquals(".bashrc (2)", Inbox.unique(dir, ".bashrc").getName());
    }

    @Test public void ioCopyLogBackoffStreamsMeterWatchdog() throws Exception {
        byte[] data = new byte[100_000];
        new Random(1).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A buffer of one byte must still copy all 100 000 bytes exactly.
        Io.copy(new ByteArrayInputStream(data), out, 1);
        assertArrayEquals(data, out.toByteArray());
        // one line per record; past 256 KB the log keeps the last half, from a whole record on
        File log = new File(app.getFilesDir(), "zalneno-metrics.log");
        Io.log(app, "a\nb");
        // Each record is one line: digits, a space, then the message with its newline turned into
        // a space.
        assertTrue(new String(Files.readAllBytes(log.toPath())).matches("\\d+ a b\n"));
        try (FileOutputStream f = new FileOutputStream(log)) {
            // 9000 lines of 34 bytes make 306 000 bytes, past the 256 KB (262 144) limit.
            for (int i = 0; i < 9000; i++) f.write(String.format("line %06d .....................\n", i).getBytes());
        }
        Io.log(app, "last");
        String s = new String(Files.readAllBytes(log.toPath()));
        // After trimming, at most 128 KB of old lines remain plus the new record, and the kept
        // part starts on a whole line.
        assertTrue(s.length() <= 128 * 1024 + 30);
        assertTrue(s.matches("(line \\d{6} \\.{21}\n)+\\d+ last\n"));
        for (int i = 0; i < 20; i++) {
            // Attempt 3 with base 500 gives 500 × 2³ = 4000 plus under 20% jitter, so 4000 to
            // 4799.
            int b = Io.backoffMs(3, 500, 10000);
            assertTrue(b >= 4000 && b < 4800);
        }
        int low = Io.backoffMs(-2, 200, 2000), high = Io.backoffMs(40, 500, 10000);
        // A negative attempt counts as the first (base 200 plus jitter). Attempt 40 is capped at
        // 10 000 plus jitter, under 12 000.
        assertTrue(low >= 200 && low < 240 && high >= 10000 && high < 12000);
        // Per this mapping, 1 MB at 100 gives 1 stream. For 1 GB, 10 gives 1, 20 gives 2, and 0 or
        // 50 gives 3.
        assertEquals("1 1 2 3 3", Io.streamsFor(1 << 20, 100) + " " + Io.streamsFor(1L << 30, 10) + " "
                + Io.streamsFor(1L << 30, 20) + " " + Io.streamsFor(1L << 30, 0) + " " + Io.streamsFor(1L << 30, 50));
        Io.Meter m = new Io.Meter();
        // A negative add is ignored, so the byte count ends at exactly 1 048 576.
        m.add(-5);
        m.add(1048576);
        Thread.sleep(100);
        assertEquals(1048576, m.bytes.get());
        m.transport = "wifi5";
        // Transport "wifi5" gives a label with a fixed Wi-Fi 5 GHz prefix in the app's language
        // and a rate in MB/s.
        assertTrue(m.mbps() > 0 && m.label().startsWith("واي فاي 5 GHz · ") && m.label().endsWith("MB/s"));
        // the watchdog fires once, after ms without a kick; stop() keeps it from firing
        AtomicInteger fired = new AtomicInteger();
        Io.Watchdog w = new Io.Watchdog(1000, fired::incrementAndGet), quiet = new Io.Watchdog(1000, fired::incrementAndGet);
        quiet.kick();
        // quiet is stopped right after its kick and must never fire.
        quiet.stop();
        w.kick();
        idle(900);
        // Kicks 900 ms apart keep w from firing.
        w.kick();
        idle(900);
        assertEquals(0, fired.get());
        // 1100 ms after the last kick, w is marked stalled.
        idle(200);
        assertTrue(w.stalled.get());
        w.kick();
        // The total stays 1: w fires once, and a later kick and 3 seconds of quiet do not fire it
        // again.
        idle(3000);
        assertEquals(1, fired.get());
    }

    /**
     * Advances the main looper's clock, so delayed checks run without real waiting.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static TransportSelector.Candidate cand(int port) { return new TransportSelector.Candidate("lan", "127.0.0.1", port, 12); }

    @Test public void transportGatherOrderAndPickFallback() throws Exception {
        Prefs.Pc pc = new Prefs.Pc();
        pc.id = "p";
        pc.host = "127.0.0.1";
        pc.port = 48347;
        TransportSelector.Link local = TransportSelector.localLink(app);
        // With no direct host given, the first candidate is the device's local link.
        assertEquals(local.kind, TransportSelector.gather(app, pc, null, 0).get(0).kind);
        // A Usb.hosts entry for "p" puts a usb candidate on pc.port 48347 first, ahead of the
        // direct host on 48348.
        Usb.hosts.put("p", "127.0.0.1");
        try {
            List<TransportSelector.Candidate> c = TransportSelector.gather(app, pc, "127.0.0.9", 48348);
            assertEquals("usb 48347 direct 48348", c.get(0).kind + " " + c.get(0).port + " " + c.get(1).kind + " " + c.get(1).port);
            // A direct host and port equal to the usb one collapse into a single candidate.
            assertEquals(1, TransportSelector.gather(app, pc, "127.0.0.1", 48347).size());
        } finally {
            // Cleared so the static map does not affect other tests.
            Usb.hosts.clear();
        }
        // With no Pc and port 0 the candidate uses port 47800.
        assertEquals(47800, TransportSelector.gather(app, null, "127.0.0.9", 0).get(0).port);
        // pick: the best that answers, else the top-ranked; at most three are probed
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 48348), 0);
        // Any path answers 200 with no body, which counts as a live probe.
        s.createContext("/", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        s.start();
        try {
            TransportSelector.Candidate dead = cand(48349), live = cand(48348);
            // dead ranks first but does not answer, so live is returned; both were probed.
            assertSame(live, TransportSelector.pick(app, List.of(dead, live)));
            assertTrue(dead.probed && !dead.ok && live.ok);
            List<TransportSelector.Candidate> four = List.of(cand(48349), cand(48349), cand(48349), cand(48348));
            // Only the first three are probed. None of them answers, so the top-ranked candidate
            // is returned and the fourth, live one is never probed.
            assertSame(four.get(0), TransportSelector.pick(app, four));
            assertFalse(four.get(3).probed);
            // An empty list gives null.
            assertNull(TransportSelector.pick(app, List.of()));
        } finally {
            s.stop(0);
        }
    }

    @Test public void qrParseEdgeCases() {
        // Surrounding spaces are trimmed, a non-numeric p falls back to 47800, the Arabic-Indic
        // code is normalized and n is percent-decoded.
        Qr.Link l = Qr.parse("  mesueshare://pair?h=10.0.0.2&p=x&c=" + Uri.encode("١٢٣ ٤٥٦") + "&n=A%20B ");
        assertEquals("10.0.0.2|47800|123456|A B|false", l.host + "|" + l.port + "|" + l.code + "|" + l.name + "|" + l.hotspot);
        // A hotspot link built by Net.hotspotLink parses back unchanged, including a password
        // containing & and =.
        l = Qr.parse(Net.hotspotLink("Net 1", "p&w=x", "192.168.49.1", 5000, "000042", "id9", "Ph"));
        assertEquals("true|Net 1|p&w=x|5000|000042|id9", l.hotspot + "|" + l.ssid + "|" + l.pass + "|" + l.port + "|" + l.code + "|" + l.id);
        // A pair link without h is rejected outright.
        assertNull(Qr.parse("mesueshare://pair?p=1&c=123456"));
        // A hotspot link with an empty c still parses but has a null code.
        assertNull(Qr.parse("mesueshare://hotspot?s=X&c=").code);
        // A web share path accepts a dashed code and defaults the port to 47800.
        l = Qr.parse("http://10.0.0.3/s/123-456");
        assertEquals("47800|123456", l.port + "|" + l.code);
        // A c query parameter wins over the code in the path.
        l = Qr.parse("https://10.0.0.3:9000/s/111111?c=222222");
        assertEquals("9000|222222", l.port + "|" + l.code);
        // An http link with no code parses with a null code, while any other scheme, or null
        // input, gives null.
        assertNull(Qr.parse("http://10.0.0.3:8080/").code);
        assertNull(Qr.parse("ftp://10.0.0.3/"));
        assertNull(Qr.parse(null));
    }
}
