package tech.zalneno.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** I/O & hot-path helpers: zero-copy file transfers (FileChannel), shared diagnostic
 *  log with single-writer lock, worker-pool factory with bounded queues
 *  and AbortPolicy, Meter/Watchdog types, tuning constants. */
final class Io {
  public Io() {}

  // ── tuning ────────────────────────────────────────────────────────────
  /** copy buffer — 256KB per copy. */
  static final int BUF = 256 * 1024;
  /** stall watchdog timeout. */
  static final int STALL_MS = 15000;
  /** safety timeout for wakelocks. */
  static final long WAKE_MAX_MS = 30 * 60 * 1000L;

  // ── copy / transfer ──────────────────────────────────────────────────
  public static void copy(InputStream in, OutputStream out, int bufSize) throws IOException {
    // The buffer is at least 16KB. The loop stops on 0 as well as -1.
    byte[] b = new byte[Math.max(bufSize, 16384)]; int n;
    while ((n = in.read(b)) > 0) out.write(b, 0, n);
  }

  public static void copyFile(File src, OutputStream out) throws IOException {
    // FileChannel-to-FileChannel via transferTo when the target allows it
    // (kernel-side zero-copy)
    try (FileInputStream fis = new FileInputStream(src)) {
      FileChannel c = fis.getChannel();
      // transferTo is only possible when the target exposes a FileChannel. Any other stream takes
      // the buffered copy.
      if (out instanceof FileOutputStream) {
        FileChannel d = ((FileOutputStream) out).getChannel();
        long sz = c.size(), pos = 0;
        while (pos < sz) {
          long n = c.transferTo(pos, sz - pos, d);
          if (n <= 0) break; pos += n;
        }
        if (pos >= sz) return;
        // partial: fall back to a buffered copy of the rest; transferTo(pos, …) does not move
        // fis's position, so it is moved past the bytes already written.
        c.position(pos);
      }
      copy(fis, out, BUF);
    }
  }

  /**
   * dst is created or truncated. A transferTo that returns 0 ends the loop without an error.
   */
  public static void copyFile(File src, File dst) throws IOException {
    try (FileInputStream fis = new FileInputStream(src);
         FileOutputStream fos = new FileOutputStream(dst);
         FileChannel c = fis.getChannel(); FileChannel d = fos.getChannel()) {
      long sz = c.size(), pos = 0;
      while (pos < sz) { long n = c.transferTo(pos, sz - pos, d); if (n <= 0) break; pos += n; }
    }
  }

  // ── diagnostic metrics log ───────────────────────────────────────────
  private static final Object LOG_LOCK = new Object();
  private static final int LOG_CAP = 256 * 1024;

  /** Append a line to files/zalneno-metrics.log (best-effort, fully synchronized
   *  via a single lock, trims to the last half when it exceeds 256KB). */
  public static void log(Context ctx, String line) {
    if (ctx == null || line == null) return;
    File f = new File(ctx.getFilesDir(), "zalneno-metrics.log");
    // Newlines are flattened so that every record is exactly one line, prefixed with epoch
    // milliseconds.
    String rec = System.currentTimeMillis() + " " + line.replace('\n', ' ') + '\n';
    synchronized (LOG_LOCK) {
      try {
        // The trim runs before the append, so the file can go past LOG_CAP by one record. Trimming
        // keeps roughly the last 128KB.
        if (f.exists() && f.length() > LOG_CAP) trim(f, LOG_CAP / 2);
        try (FileOutputStream fos = new FileOutputStream(f, true)) {
          fos.write(rec.getBytes(StandardCharsets.UTF_8));
        }
      } catch (Exception ignored) {}
    }
  }

  private static void trim(File f, int keep) throws IOException {
    long len = f.length(); if (len <= keep) return;
    byte[] tail = new byte[keep];
    try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
      raf.seek(len - keep); raf.readFully(tail);
    }
    // The copy starts after the first newline so the file begins on a whole record. If the tail
    // holds no newline, it is kept as is.
    int cut = 0; while (cut < tail.length && tail[cut] != '\n') cut++;
    try (FileOutputStream fos = new FileOutputStream(f, false)) {
      fos.write(tail, cut < tail.length ? cut + 1 : cut, tail.length - (cut < tail.length ? cut + 1 : cut));
    }
  }

  // ── bounded worker pool ──────────────────────────────────────────────
  /** Create a bounded worker pool whose idle threads die after 30s.
   *  AbortPolicy: when a new task arrives while the queue is full,
   *  it is rejected with a RejectedExecutionException. */
  public static ExecutorService pool(final String name, int core, int max, int queue) {
    // Threads beyond core start only once the queue is full. With max threads busy and the queue
    // full, execute() throws. All threads share the one name and are daemons.
    ThreadPoolExecutor pool = new ThreadPoolExecutor(core, max, 30, TimeUnit.SECONDS,
        new ArrayBlockingQueue<Runnable>(queue),
        r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; },
        new ThreadPoolExecutor.AbortPolicy());
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }

  // ── wakelock helpers ─────────────────────────────────────────────────
  public static PowerManager.WakeLock wake(Context ctx, String tag) {
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    if (pm == null) return null;
    PowerManager.WakeLock w = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    // Without reference counting, a single release() frees the lock however many times it was
    // acquired.
    w.setReferenceCounted(false);
    // safety timeout: a crash / stuck path auto-releases
    w.acquire(WAKE_MAX_MS);
    return w;
  }
  public static void release(PowerManager.WakeLock w) {
    try { if (w != null && w.isHeld()) w.release(); } catch (Exception ignored) {}
  }

  /** jittered exponential backoff */
  public static int backoffMs(int attempt, int base, int cap) {
    // The shift is clamped to 0..5, so the multiplier is at most 32. Example: base 500, cap 10000,
    // attempt 3 → 4000 ms.
    int d = Math.min(cap, base * (1 << Math.min(Math.max(attempt, 0), 5)));
    // Up to 20% jitter is added after the cap, so the result can exceed cap. From the 4000 ms
    // example, it ranges from 4000 to 4799.
    return d + (int) (Math.random() * (d * 0.2));
  }

  /** stream count by speed AND file size: tiny files and weak links
   *  → less parallelism. */
  public static int streamsFor(long fileSize, double mbps) {
    if (fileSize < 8L * 1024 * 1024) return 1;           // < 8 MB
    // mbps <= 0 means no measurement yet, so large files get 3 streams.
    if (mbps > 0 && mbps < 15) return 1;                 // very weak
    if (mbps > 0 && mbps < 40) return 2;
    return 3;
  }

  public static String transportName(String transport) {
    if ("direct".equals(transport) || "p2p".equals(transport) || "hotspot".equals(transport)) return "متصل مباشرة";
    if ("ethernet".equals(transport)) return "إيثرنت";
    if ("wifi5".equals(transport)) return "واي فاي 5 GHz";
    if ("wifi".equals(transport)) return "شبكة محلية";
    // Unknown values, including Meter's default "lan", get the same label as "wifi".
    return "شبكة محلية";
  }

  /** Transfer speed meter + transport used (LAN/P2P …). Thread-safe. */
  public static final class Meter {
    final AtomicLong bytes = new AtomicLong();
    final long start = System.nanoTime();
    volatile String transport = "lan";
    public void add(long n) { if (n > 0) bytes.addAndGet(n); }
    public double mbps() {
      double sec = (System.nanoTime() - start) / 1e9;
      // Returns 0 for the first 50 ms to avoid huge readings from tiny intervals. Example: 10 MiB
      // in 2 s → 5.0.
      if (sec < 0.05) return 0;
      return bytes.get() / 1048576.0 / sec;
    }
    public String label() {
      double m = mbps(); String t = transportName(transport);
      return m > 0.05 ? t + " · " + String.format(Locale.US, "%.1f MB/s", m) : t;
    }
  }

  /** Per-transfer stall watchdog: kick() after every traffic event — if no traffic
   *  arrives within ms, marks the attempt stalled then runs onStalled once.
   *  stop() when the transfer ends. */
  public static final class Watchdog {
    /**
     * fire always runs on the main thread, so onStalled must not block. kick() and stop() may be
     * called from any thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private final long ms; private final Runnable fire;
    final AtomicBoolean stalled = new AtomicBoolean();
    private final AtomicBoolean stopped = new AtomicBoolean();
    public Watchdog(long ms, Runnable onStalled) {
      this.ms = ms;
      this.fire = new DualArgRunnable(this, onStalled, 1);
    }
    static void fireStalled(Watchdog w, Runnable onStalled) {
      // stopped is checked again because a posted callback can still run after stop() from another
      // thread.
      if (w.stopped.get()) return; w.stalled.set(true); try { onStalled.run(); } catch (Exception ignored) {}
    }
    /**
     * Once stalled, kick() no longer reschedules. The watchdog fires at most once, so a retry
     * needs a new instance.
     */
    public void kick() { if (!stopped.get() && !stalled.get()) { h.removeCallbacks(fire); h.postDelayed(fire, ms); } }
    public void stop() { stopped.set(true); h.removeCallbacks(fire); }
  }
}
