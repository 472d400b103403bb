/*
 * Runs a minimal HTTP/1.1 server on the configured port on all interfaces, answering one request
 * per connection and then closing it. An accept loop hands sockets to a bounded pool; handle
 * parses the request line and headers, and route dispatches by path to static assets, open
 * discovery and pairing endpoints, or endpoints that need a bearer token resolved through Prefs.
 * Pairing checks a one-use code with a per-host lockout; uploads append to part files so a
 * transfer can resume by offset, and are published to the sender's folder once the declared size
 * has arrived. Events report files, pairings, activity and code rotation.
 */
package tech.zalneno.share;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Receive hub: tiny raw HTTP/1.1 server; uploads stream straight to disk.
 *  Static PWA assets are loaded from assets/ at start. */
final class RecvServer {
  /**
   * Callbacks are invoked from pool threads, inside request handling.
   */
  public interface Events { void onFile(String from, String name, long size); void onPaired(String name); void onActivity(boolean receiving); void onCodeChanged(); }
  /** Failed-pair tracking for lockout. */
  public static final class Guard { int fails; long until; }

  /**
   * The accept loop runs on this same pool, so one of its threads stays taken for as long as the
   * server runs.
   */
  private final ExecutorService pool = Io.pool("recv", 2, 4, 16);
  /**
   * Keyed by remote address; an entry is replaced on every failure and removed only by a
   * successful pair.
   */
  private final ConcurrentHashMap<String, Guard> guard = new ConcurrentHashMap<>();
  /**
   * Filled in start before the accept loop begins, then only read.
   */
  private final Map<String, byte[]> assets = new HashMap<>();
  private final Context ctx; private final Prefs prefs; private final Events ev;
  /**
   * running is volatile because stop() is called from a thread other than the accept loop.
   */
  private ServerSocket ss; private volatile boolean running;

  public RecvServer(Context ctx, Prefs prefs, Events ev) { this.ctx = ctx.getApplicationContext(); this.prefs = prefs; this.ev = ev; }
  public int port() { return prefs.port(); }

  /**
   * Assets load before the socket opens, so no request sees a partly filled map; the backlog is 32
   * pending connections.
   */
  public void start() throws IOException {
    loadAssets();
    ss = new ServerSocket(prefs.port(), 32, InetAddress.getByName("0.0.0.0"));
    running = true;
    pool.execute(new SelectRunnable(1, this));
  }
  /**
   * Closing the socket makes the blocked accept throw; the loop then sees running false and
   * returns, and shutdownNow interrupts handlers still in progress.
   */
  public void stop() { running = false; try { if (ss != null) ss.close(); } catch (Exception ignored) {} pool.shutdownNow(); }

  // Own the accept loop: keep serving through transient accept errors (fd
  // blips, pool saturation), dropping the offending connection instead of
  // killing the server. A stop() (running=false + socket close) ends it.
  private void acceptLoop() {
    // Counts back-to-back accept failures to lengthen the backoff; any successful accept resets
    // it.
    int consecutive = 0;
    while (running) {
      try {
        Socket s = ss.accept();
        consecutive = 0;
        try { pool.execute(new DualArgRunnable(this, s, 4)); }
        catch (RejectedExecutionException rej) { // pool saturated: drop politely
          try { s.close(); } catch (Exception ignored) {}
        }
      } catch (Exception e) {
        if (!running) return; // shutdown path
        try { Thread.sleep(Io.backoffMs(consecutive, 200, 2000)); } catch (Exception ignored) {}
        consecutive++;
      }
    }
  }

  static void runAcceptLoop(RecvServer s) { s.acceptLoop(); }

  private void loadAssets() {
    putAsset("index.html", "index.html");
    putAsset("manifest.webmanifest", "manifest.webmanifest");
    // A missing asset leaves its key absent, and route falls back to built-in content.
    try (InputStream in = ctx.getAssets().open("logo.png")) { assets.put("logo.png", readAll(in)); } catch (Exception ignored) {}
  }

  private void putAsset(String key, String file) {
    try (InputStream in = ctx.getAssets().open(file)) { assets.put(key, readAll(in)); } catch (Exception ignored) {}
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[4096]; int n;
    while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
    return bos.toByteArray();
  }

  static void dispatchHandle(RecvServer s, Socket sock) { s.handle(sock); }

  private void handle(Socket sock) {
    try (sock) {
      // A client that stalls for 15 s makes a read throw, and the outer catch plus
      // try-with-resources close the socket.
      sock.setSoTimeout(15000);
      BufferedInputStream in = new BufferedInputStream(sock.getInputStream(), Io.BUF);
      OutputStream out = sock.getOutputStream();
      String reqLine = readLine(in);
      if (reqLine == null) return;
      // "POST /api/upload?a=1 HTTP/1.1" gives method POST, path /api/upload and query a=1.
      String[] parts = reqLine.split(" ");
      if (parts.length < 2) { write(out, 400, "text/plain", "bad"); return; }
      String method = parts[0], path = parts[1], query = "";
      int q = path.indexOf('?'); if (q >= 0) { query = path.substring(q + 1); path = path.substring(0, q); }
      Map<String, String> headers = new HashMap<>();
      // Headers end at the first blank line; names are lowercased, and a repeated header keeps its
      // last value.
      String line; while ((line = readLine(in)) != null && !line.isEmpty()) {
        int i = line.indexOf(':'); if (i > 0) headers.put(line.substring(0, i).trim().toLowerCase(Locale.US), line.substring(i + 1).trim());
      }
      // A missing or unparsable Content-Length becomes 0; upload reads until the stream ends only
      // when the header is missing.
      long len; try { len = Long.parseLong(headers.getOrDefault("content-length", "0")); } catch (Exception e) { len = 0; }
      // The remote IP keys the pairing lockout and can become the paired device's receive host.
      route(method, path, query, headers, in, len, sock.getInetAddress() != null ? sock.getInetAddress().getHostAddress() : "?", out);
    } catch (Exception ignored) {}
  }

  /**
   * Returns null unless the header starts with "Bearer " in any case and has something after it;
   * the rest is trimmed and looked up with prefs.byToken.
   */
  private Prefs.Inbound auth(Map<String, String> h) {
    String auth = h.getOrDefault("authorization", "");
    return (auth.length() > 7 && auth.regionMatches(true, 0, "Bearer ", 0, 7)) ? prefs.byToken(auth.substring(7).trim()) : null;
  }

  private void route(String m, String p, String q, Map<String, String> h, InputStream body, long len, String host, OutputStream out) throws Exception {
    // PWA pages
    if (p.equals("/") || p.equals("/p") || p.startsWith("/s/")) { byte[] ix = assets.get("index.html"); write(out, 200, "text/html; charset=utf-8", ix != null ? ix : "Zalneno Share".getBytes(StandardCharsets.UTF_8)); return; }
    // Like the HTML route above, these asset routes match on path alone, for any method, and fall
    // back to an empty body or {} when an asset did not load.
    if (p.equals("/logo.png")) { write(out, 200, "image/png", assets.getOrDefault("logo.png", new byte[0])); return; }
    if (p.equals("/manifest.webmanifest")) { byte[] mf = assets.get("manifest.webmanifest"); write(out, 200, "application/manifest+json", mf != null ? mf : "{}".getBytes()); return; }

    // Open discovery reply, needing no token, so clients can identify this device and its port
    // before pairing.
    if (m.equals("GET") && p.equals("/api/hello")) { if (ev != null) ev.onActivity(false); json(out, 200, new JSONObject().put("app", "zalneno-share").put("name", prefs.deviceName()).put("id", prefs.deviceId()).put("ver", BuildConfig.VERSION_NAME).put("proto", 2).put("port", prefs.port()).put("caps", new JSONArray().put("recv").put("send"))); return; }
    // 256 KiB of zero bytes that a client can time to measure link throughput.
    if (m.equals("GET") && p.equals("/api/probe")) { if (ev != null) ev.onActivity(false); write(out, 200, "application/octet-stream", new byte[256 * 1024]); return; } // link test

    // The body is read through readBody, so it is capped at MAX_API_BODY.
    if (m.equals("POST") && p.equals("/api/pair")) { pair(readBody(body, len), host, out); return; }

    // Every path in this group needs a valid token; a known path with a method not handled below
    // falls through to the 404.
    if (p.equals("/api/me") || p.equals("/api/upload") || p.equals("/api/upload-status") || p.equals("/api/outbox") || p.equals("/api/download")) {
      Prefs.Inbound me = auth(h);
      if (me == null) { json(out, 401, new JSONObject().put("error", "unpaired")); return; }

      if (m.equals("GET") && p.equals("/api/me")) { json(out, 200, new JSONObject().put("name", me.name).put("folder", me.folder).put("pc", prefs.deviceName()).put("files", me.files)); return; }
      if (m.equals("GET") && p.equals("/api/upload-status")) { // resume: how much of this upload we already have
        String tid = h.getOrDefault("x-transfer-id", "");
        // received is the current length of the part file for this transfer id, or 0 if there is
        // none; the client sends its next chunk with that as x-offset.
        long got = 0; if (!tid.isEmpty()) { File pf = Inbox.partFile(ctx, tid); if (pf.exists()) got = pf.length(); }
        json(out, 200, new JSONObject().put("received", got).put("name", Inbox.safeFile(unesc(h.getOrDefault("x-file-name", "")))));
        return;
      }
      if (m.equals("POST") && p.equals("/api/upload")) { upload(me, h, body, len, out); return; }
      if (m.equals("GET") && p.equals("/api/outbox")) { json(out, 200, new JSONObject().put("files", new JSONArray())); return; } // outbox is always empty
      if (m.equals("GET") && p.equals("/api/download")) { json(out, 404, new JSONObject().put("error", "not_found")); return; }
    }

    write(out, 404, "text/plain", "not found");
  }

  private void pair(byte[] body, String host, OutputStream out) throws IOException, JSONException {
    Guard g = guard.get(host);
    // An active lockout answers before the code is even parsed; write sends 429 with the reason
    // text "Error".
    if (g != null && g.until > System.currentTimeMillis()) { json(out, 429, new JSONObject().put("error", "too_many")); return; }
    JSONObject j; try { j = new JSONObject(new String(body, StandardCharsets.UTF_8)); } catch (Exception e) { json(out, 400, new JSONObject().put("error", "bad_json")); return; }
    String devId = j.optString("deviceId"), name = j.optString("name", "جهاز");
    if (devId.isEmpty() || devId.length() > 64) { json(out, 400, new JSONObject().put("error", "bad_request")); return; }
    // An expired code is rotated before the comparison, so a stale code can never match.
    if (System.currentTimeMillis() > prefs.codeExpires()) prefs.rotateCode();
    if (!Codes.equal(j.optString("code"), prefs.code())) {
      // On the fifth straight miss n=5, until becomes now+120000 and the code rotates. Tries in
      // the next two minutes get 429; the count is kept, so the next miss makes 6 and locks and
      // rotates again.
      int n = g == null ? 1 : g.fails + 1;
      Guard ng = new Guard(); ng.fails = n; ng.until = n >= 5 ? System.currentTimeMillis() + 120_000 : 0;
      guard.put(host, ng);
      if (n >= 5) { prefs.rotateCode(); if (ev != null) ev.onCodeChanged(); }
      json(out, 401, new JSONObject().put("error", "wrong_code"));
      return;
    }
    // A success wipes the address's failure history.
    guard.remove(host);
    String token = Prefs.newToken();
    // For loopback or unknown peers the client-supplied recvHost is stored; otherwise the socket's
    // address is stored.
    Prefs.Inbound in = prefs.pairIn(devId, name, j.optString("platform", ""),
        (host == null || host.isEmpty() || host.startsWith("127.")) ? j.optString("recvHost", "") : host,
        j.optInt("recvPort", 0), j.optString("reverseToken", null), j.optInt("proto", 0), token);
    prefs.rotateCode(); // one-use
    if (ev != null) { ev.onCodeChanged(); ev.onPaired(in.name); }
    json(out, 200, new JSONObject().put("token", token).put("pc", prefs.deviceName())
        .put("pcId", prefs.deviceId()).put("folder", in.folder).put("name", in.name)
        .put("proto", 2).put("port", prefs.port()));
  }

  // Uploads are bearer-authenticated and streamed straight to disk.
  private void upload(Prefs.Inbound me, Map<String, String> h, InputStream body, long len, OutputStream out) throws Exception {
    // The header value is URL-decoded and then passed through Inbox.safeFile; without the header
    // the name is "file".
    String name = Inbox.safeFile(unesc(h.getOrDefault("x-file-name", "file")));
    String tid = h.getOrDefault("x-transfer-id", "");
    // x-offset is where this chunk starts in the whole file; a negative value is treated as 0.
    long offset = Codes.parseLong(h.getOrDefault("x-offset", "0"), 0);
    if (offset < 0) offset = 0;
    // X-File-Size wins when it is positive; otherwise the total is offset+len, so offset 0 with
    // len 1000 gives 1000 and a single chunk is published at once.
    Long declaredTotal = null;
    try {
      long fileSize = Codes.parseLong(h.get("x-file-size"), -1);
      if (fileSize > 0) declaredTotal = fileSize;
    } catch (Exception ignored) {}
    if (declaredTotal == null && len > 0) declaredTotal = offset + len;

    // With offset > 0 and no id, a new random part file is used; it has length 0, so the offset
    // check below answers 409.
    boolean resumable = offset > 0 || (tid != null && !tid.isEmpty());
    File part = resumable
        ? Inbox.partFile(ctx, tid.isEmpty() ? UUID.randomUUID().toString() : tid)
        : File.createTempFile("upload", ".part", Inbox.parts(ctx));
    long have = part.exists() ? part.length() : 0;
    // 409 reports the real length: a part holding 4194304 bytes with x-offset 2097152 returns
    // received 4194304, and the client resumes from there.
    if (resumable && offset != have) { json(out, 409, new JSONObject().put("error", "offset").put("received", have)); return; }

    if (ev != null) ev.onActivity(true);
    // Without Content-Length the body is read until the client closes its side.
    long remaining = len > 0 || h.containsKey("content-length") ? len : Long.MAX_VALUE;
    // Offset 0 truncates any existing part, so a restart from zero overwrites it instead of
    // appending.
    try (FileOutputStream fos = new FileOutputStream(part, offset > 0)) {
      byte[] buf = new byte[Io.BUF]; int n;
      while (remaining > 0 && (n = body.read(buf, 0, (int) Math.min(buf.length, remaining))) > 0) { fos.write(buf, 0, n); remaining -= n; }
    } finally { if (ev != null) ev.onActivity(false); }
    long total = part.length();
    // A body that ended early leaves a length mismatch and a 500; a resumable part is kept so
    // upload-status can report how far it got.
    if (len > 0 && offset + len != total) {
      if (!resumable) part.delete();
      json(out, 500, new JSONObject().put("error", "upload_failed")); return;
    }

    if (declaredTotal != null && total < declaredTotal) { // more chunks coming — keep the part for resume
      json(out, 200, new JSONObject().put("ok", true).put("received", total).put("pending", true));
      return;
    }
    // publish runs before the part is deleted; prefs.touch then records the bytes against this
    // sender.
    File saved = Inbox.publish(ctx, me.folder, name, part);
    part.delete();
    prefs.touch(me, total);
    if (ev != null) { ev.onFile(me.name, saved.getName(), total); }
    json(out, 200, new JSONObject().put("ok", true).put("saved", saved.getName()).put("size", total));
  }

  /**
   * Upper bound on how much of a JSON request body is read.
   */
  private static final int MAX_API_BODY = 1_000_000;

  /**
   * A negative length reads nothing; a length over the cap reads only the first MAX_API_BODY bytes
   * and leaves the rest unread, since the connection closes anyway.
   */
  private static byte[] readBody(InputStream in, long len) throws IOException {
    if (len < 0) len = 0;
    if (len > MAX_API_BODY) len = MAX_API_BODY;
    ByteArrayOutputStream bos = new ByteArrayOutputStream((int) len);
    byte[] buf = new byte[4096]; long rem = len; int n;
    while (rem > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, rem))) > 0) { bos.write(buf, 0, n); rem -= n; }
    return bos.toByteArray();
  }

  /**
   * Strips CRLF or LF endings; a lone CR followed by another byte is kept in the line.
   */
  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
    int b, prev = 0;
    while ((b = in.read()) != -1) {
      if (b == '\n') break;
      if (prev == '\r') bos.write('\r');
      if (b != '\r') bos.write(b);
      prev = b;
      // Stops a line at just over 8192 bytes, leaving the rest in the stream to be read as the
      // next line.
      if (bos.size() > 8192) break;
    }
    // null only at end of stream with nothing read; an empty string is a blank line, which ends
    // the headers.
    if (b == -1 && bos.size() == 0) return null;
    return bos.toString("UTF-8");
  }
  /**
   * If decoding fails, for example on a malformed %-escape, the raw value is returned unchanged.
   */
  private static String unesc(String s) { try { return URLDecoder.decode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return s; } }
  private static void json(OutputStream o, int c, JSONObject j) throws IOException { write(o, c, "application/json; charset=utf-8", j.toString()); }
  private static void write(OutputStream o, int c, String ct, String s) throws IOException { write(o, c, ct, s.getBytes(StandardCharsets.UTF_8)); }
  private static void write(OutputStream o, int c, String ct, byte[] b) throws IOException {
    if (b == null) b = new byte[0];
    StringBuilder sb = new StringBuilder();
    // Reason text exists only for 200, 401, 404 and 409; codes such as 400, 429 and 500 are sent
    // as "Error".
    sb.append("HTTP/1.1 ").append(c).append(' ').append(c == 200 ? "OK" : c == 401 ? "Unauthorized" : c == 404 ? "Not Found" : c == 409 ? "Conflict" : "Error").append("\r\n");
    sb.append("Content-Type: ").append(ct).append("\r\nContent-Length: ").append(b.length).append("\r\n");
    // Connection: close matches handle, which serves one request and then closes the socket.
    sb.append("Connection: close\r\nX-Content-Type-Options: nosniff\r\n\r\n");
    o.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    o.write(b); o.flush();
  }

}
