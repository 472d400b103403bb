/*
 * Uploads shared files to a paired device from a foreground service. send() packs the URIs into an
 * intent, and onStartCommand queues one batch on the batches pool. run() looks up the device,
 * picks a transport and hands each file to the files pool, with a semaphore capping how many
 * upload at once. Each file goes through sendWithFallback, which walks the transport candidates
 * with retries, and upload, which asks the receiver for a resume offset and streams the rest over
 * HTTP under a stall watchdog. Progress and outcome go into static volatile fields, and a listener
 * Runnable is posted on the main thread after each update; pending counts the batches still
 * running.
 */
package tech.zalneno.share;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.OpenableColumns;

import app.notify.NotificationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public final class UploadService extends Service {

    static final String CH = "uploads";
    /**
     * Ongoing notifications use this id, so each progress update replaces the last one; done()
     * posts results at NID+1 plus an offset so they stay separate from it.
     */
    static final int NID = 4780;

    /**
     * Set to true when a batch is accepted and back to false only in stopIfIdle, once pending
     * reaches zero.
     */
    static volatile boolean busy;
    /**
     * Worker threads write these progress fields and the main thread reads them. Each field is
     * volatile on its own, so a reader can see a mix of two updates.
     */
    static volatile int xferPct;
    static volatile long xferSent;
    static volatile Runnable listener;

    static volatile String  xferName;
    static volatile String  xferPeer;
    static volatile long    xferSize;
    static volatile int     xferIndex;
    static volatile int     xferTotal;
    static volatile double  xferMbps;
    static volatile boolean xferDone;
    static volatile boolean xferOk;
    static volatile String  xferError;

    /**
     * run() sets this to the device's folder, and done() overwrites it with a fixed path on
     * success.
     */
    static volatile String lastFolder;

    static volatile String status;

    /**
     * upload() checks this flag once per buffer; onStartCommand clears it on every new start
     * command.
     */
    static volatile boolean cancelRequested;
    public static void cancel() { cancelRequested = true; status = "الاتبعت اتلغى"; }

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Plain int with no locking, so its count holds only while every change to it runs on the main
     * thread.
     */
    private int pending;

    private static final ExecutorService batches = Io.pool("up-batch", 1, 1, 4);
    private static final ExecutorService files = Io.pool("up-file", 1, 3, 8);

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * startForeground is called before any early return because a service started through
     * startForegroundService has to enter the foreground promptly.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        ensureChannel();
        Notification init = note("بيجهّز الإرسال…", null, 0, 0, true);
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NID, init, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NID, init);
        }
        // A null intent or a missing URI list queues nothing and stops the service only if no
        // earlier batch is still pending.
        if (intent == null) { stopIfIdle(); return START_NOT_STICKY; }
        String peerId = intent.getStringExtra("pc");
        ArrayList<Uri> uris = Build.VERSION.SDK_INT >= 33
                ? UriExtras.uris(intent)
                : intent.getParcelableArrayListExtra("uris");
        if (uris == null) { stopIfIdle(); return START_NOT_STICKY; }
        // Clears the outcome fields from any previous batch before this one starts reporting.
        pending++; busy = true; xferDone = false; xferOk = false; xferError = null; xferPct = 0; xferSent = 0;
        cancelRequested = false;
        try {
            // The runnable is posted from finally, so it runs even if run() throws.
            batches.execute(() -> { try { run(peerId, uris); } finally { ui.post(new SelectRunnable(3, this)); } });
        } catch (Exception ignored) {
            // execute threw, which usually means the pool rejected the task, so the increment
            // above is undone and a failure result is shown.
            pending--;
            done("فشل الإرسال", "الطابور مليان، جرّب بعد شوية.", false);
            stopIfIdle();
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() { super.onDestroy(); }

    static void finishPending(UploadService s) { s.onPendingFinished(); }

    private void onPendingFinished() {
        pending--;
        stopIfIdle();
    }

    /**
     * Returns early with a failure result when the device id is not stored. Otherwise it blocks
     * until every file task has counted down, then reports one result for the batch.
     */
    private void run(String peerId, List<Uri> uris) {
        Prefs prefs = new Prefs(this);
        Prefs.Pc pc = prefs.pc(peerId);
        if (pc == null) { done("الجهاز ده مش متربط", "افتح Beam Drop واربطه تاني.", false); return; }
        lastFolder = pc.folder;
        xferPeer = pc.name;

        PowerManager.WakeLock wl = Io.wake(this, "beamdrop:send");
        AtomicInteger ok = new AtomicInteger();
        AtomicInteger fail = new AtomicInteger();
        // Single-element arrays let the lambdas below update these values, since captured locals
        // must be effectively final.
        boolean[] unpaired = {false};
        Prefs.Pc[] pcRef = {pc};
        Io.Meter meter = new Io.Meter();
        try {
            // Only a stored host with this prefix is passed on as a suggestion; any other host
            // gives null.
            String suggest = pc.host != null && pc.host.startsWith("192.168.49.") ? pc.host : null;
            List<TransportSelector.Candidate> cands = TransportSelector.gather(this, pcRef[0], suggest, pcRef[0].port);
            TransportSelector.Candidate chosen = TransportSelector.pick(this, cands);
            if (chosen != null) {
                // The chosen route is written into the device object shared by all workers and
                // used as their starting host.
                pcRef[0].host = chosen.host; pcRef[0].port = chosen.port;
                meter.transport = chosen.kind;
                Io.log(this, "pick " + chosen.id() + " rtt=" + (int) chosen.rttMs + "ms probe=" + String.format(Locale.US, "%.1f", chosen.score()) + "MB/s");
            }

            // A size of -1 means unknown. The biggest known size, together with the probe score,
            // sets the worker count.
            long[] sizes = new long[uris.size()];
            String[] names = new String[uris.size()];
            long biggest = 0;
            for (int i = 0; i < uris.size(); i++) {
                names[i] = nameOf(uris.get(i));
                sizes[i] = sizeOf(uris.get(i));
                if (sizes[i] > biggest) biggest = sizes[i];
            }
            // max(1, …) keeps at least one permit even when streamsFor returns 0 or less, for
            // example with no chosen candidate and a score of 0.
            int workers = Math.max(1, Io.streamsFor(biggest, chosen != null ? chosen.score() : 0));
            Semaphore perPc = new Semaphore(workers);
            // Every file counts down exactly once, in the task's finally or in the rejection catch
            // below, so await() cannot wait forever.
            CountDownLatch all = new CountDownLatch(uris.size());

            for (int i = 0; i < uris.size(); i++) {
                final Uri uri = uris.get(i);
                final String name = names[i];
                final long size = sizes[i];
                final int index = i + 1;
                try {
                    files.execute(() -> {
                        try {
                            // Once any file reports unpaired, tasks that start later skip sending
                            // but still count down.
                            if (unpaired[0]) return;
                            try { perPc.acquire(); } catch (InterruptedException e) { return; }
                            try {
                                // Result 1 counts as ok and 3 marks the device unpaired, counting
                                // as neither ok nor fail. Any other code counts as a failure, and
                                // every result is recorded as a recent entry.
                                int r = sendWithFallback(prefs, pcRef, uri, name, size, index, uris.size(), cands, meter);
                                if (r == 1) { ok.incrementAndGet(); prefs.addRecent(name, size, pcRef[0].name, true); }
                                else if (r == 3) { unpaired[0] = true; prefs.addRecent(name, size, pcRef[0].name, false); }
                                else { fail.incrementAndGet(); prefs.addRecent(name, size, pcRef[0].name, false); }
                                ping();
                            } finally {
                                perPc.release();
                            }
                        } finally {
                            all.countDown();
                        }
                    });
                } catch (Exception ignored) {
                    all.countDown();
                    fail.incrementAndGet();
                }
            }
            // If interrupted, the counts reported below are whatever had finished by then.
            try { all.await(); } catch (InterruptedException ignored) {}
            Io.log(this, "done via " + meter.transport + " " + String.format(Locale.US, "%.1f", meter.mbps()) + "MB/s ok=" + ok.get() + " fail=" + fail.get());
        } finally {
            Io.release(wl);
        }

        // The unpaired branch runs before the fail check, so the device is removed and the user is
        // asked to pair again, even if other files had succeeded.
        if (unpaired[0]) {
            prefs.remove(pcRef[0].id);
            done("الربط مع " + pcRef[0].name + " اتلغى",
                    "اربط الجهاز تاني من Beam Drop.", false);
            status = meter.label();
            ping();
            return;
        }

        // For example, 3 files with 2 ok and 1 failed take the else branch. count(2) gives the
        // dual word, and count(1) gives the singular word.
        boolean allOk = fail.get() == 0;
        if (allOk) {
            done("اتبعت " + count(ok.get()) + " لـ " + pcRef[0].name + " · " + meter.label(), "في مجلد «" + pcRef[0].folder + "».", true);
        } else {
            done("اتبعت " + count(ok.get()) + "، وما وصلش " + count(fail.get()),
                    "اتأكد إن الاتنين على نفس الواي فاي وإن Beam Drop شغال.", false);
        }
        status = meter.label();
        ping();
    }

    // Result codes: 1 = sent, 2 = retry, 3 = unpaired, 4 = failed.
    private int sendWithFallback(Prefs prefs, Prefs.Pc[] pcRef, Uri uri, String name, long size, int index, int total, List<TransportSelector.Candidate> cands, Io.Meter meter) {
        // With no gathered candidates, one fallback candidate is built from the stored host and
        // port.
        ArrayList<TransportSelector.Candidate> order = new ArrayList<>();
        if (cands != null) order.addAll(cands);
        if (order.isEmpty()) order.add(new TransportSelector.Candidate("lan", pcRef[0].host, pcRef[0].port, 12.0));
        int last = 4;
        // Workers run in parallel, so each routes its own copy of the device.
        Prefs.Pc pc = Prefs.Pc.of(pcRef[0].json());
        for (int c = 0; c < order.size(); c++) {
            TransportSelector.Candidate cand = order.get(c);
            pc.host = cand.host;
            pc.port = cand.port;
            meter.transport = cand.kind;
            // Each candidate gets two attempts, and only result 2 retries. Result 1 or 3 returns
            // at once, and 4 moves on to the next candidate. The backoff sleep also runs after the
            // second retry, before moving on.
            for (int attempt = 0; attempt < 2; attempt++) {
                last = upload(pc, uri, name, size, index, total, meter);
                if (last == 1 || last == 3) return last;
                if (last != 2) break;
                try { Thread.sleep(Io.backoffMs(attempt, 200, 3000)); } catch (InterruptedException ignored) { return last; }
                // After the first retry, discovery is tried. relocate updates this worker's copy
                // in place, so the next attempt uses the new address, which is also saved and
                // shared.
                if (attempt == 0) {
                    Prefs.Pc fixed = relocate(pc);
                    if (fixed != null) { pcRef[0] = fixed; prefs.upsert(fixed); }
                }
            }
        }
        // For example, if the first candidate fails with 4 and the second stalls twice with 2, the
        // caller gets 2 and counts the file as a failure.
        return last;
    }

    /**
     * Reads the holder when it is called, so it sees a connection stored after the holder was
     * created.
     */
    static void disconnectQuietly(HttpURLConnection[] conn) {
        // Closing the connection unblocks a stalled write.
        HttpURLConnection hc = conn[0];
        if (hc != null) { try { hc.disconnect(); } catch (Exception ignored) {} }
    }

    private int upload(Prefs.Pc pc, Uri uri, String name, long size, int index, int total, Io.Meter meter) {
        // Resume-aware upload: first ask the receiver how many bytes of this exact
        // file it already holds, then send the rest starting at that offset (X-Offset).
        long resume = 0;
        // Hashing the device id, name and size gives the same id on every retry of the same file
        // to the same device, so the receiver can match the partial data.
        String transferId = Net.sha256(pc.id + "|" + name + "|" + size);
        // With an unknown size (-1), the status query is skipped, the upload starts at offset 0
        // and uses chunked mode.
        if (size >= 0) {
            long committed = Net.uploadStatus(pc, transferId, name, size);
            // An already-complete transfer counts as sent.
            if (committed > 0 && size > 0 && committed >= size) {
                return 1;
            }
            resume = committed < 0 ? 0 : committed;
        }

        HttpURLConnection[] conn = new HttpURLConnection[1];
        HttpURLConnection c = null;
        // The watchdog gets the holder before any connection exists; conn[0] is filled in once the
        // connection is opened.
        Io.Watchdog wd = new Io.Watchdog(Io.STALL_MS, new SelectRunnable(4, conn));
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return 4;

            if (resume > 0) {
                // Skip bytes the receiver already holds.
                long skipped = 0;
                // skip() may move fewer bytes than asked, so it loops until the offset is reached
                // or skip makes no progress.
                while (skipped < resume) {
                    long s = in.skip(resume - skipped);
                    if (s <= 0) break;
                    skipped += s;
                }
                if (skipped < resume) return 4; // source shrank/short
            }

            String base = "http://" + pc.host + ":" + pc.port + "/api/upload";
            c = Net.open(base, "POST", pc.token, 5000);
            c.setReadTimeout(15000);
            conn[0] = c;
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            // URLEncoder turns spaces into "+", and the replace makes them %20, so "my file.txt"
            // becomes "my%20file.txt" in the header.
            c.setRequestProperty("X-File-Name", URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            c.setRequestProperty("X-Transfer-Id", transferId);
            c.setRequestProperty("X-Offset", Long.toString(resume));
            if (size >= 0) c.setRequestProperty("X-File-Size", Long.toString(size));
            // For example, size 1000 with resume 400 sends a fixed length of 600, while an unknown
            // size streams in chunks of Io.BUF.
            long toSend = size >= 0 ? Math.max(0, size - resume) : -1;
            if (toSend >= 0) c.setFixedLengthStreamingMode(toSend);
            else c.setChunkedStreamingMode(Io.BUF);
            byte[] buf = new byte[Io.BUF];
            // Counting starts at the resume offset, so the percentage covers the whole file. With
            // size 1000 and resume 400, the first 100 bytes show 50%.
            long sent = resume;
            long lastPing = 0;
            wd.kick();
            try (OutputStream os = c.getOutputStream()) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Returning here still closes both streams and runs the finally block, which
                    // disconnects.
                    if (cancelRequested) return 4;
                    // The watchdog saw no progress: stop writing and retry later.
                    if (wd.stalled.get()) return 2;
                    os.write(buf, 0, n);
                    sent += n;
                    if (meter != null) meter.add(n);
                    wd.kick();
                    long now = System.currentTimeMillis();
                    // Updates are throttled to every 400 ms. Because lastPing starts at 0, the
                    // first buffer always reports.
                    if (now - lastPing > 400) {
                        lastPing = now;
                        int pct = size > 0 ? (int) (sent * 100 / size) : 0;
                        String tag = total > 1 ? "(" + index + "/" + total + ") " : "";
                        String cont = meter != null ? meter.label() : "";
                        status = "بيبعت " + tag + name + (size > 0 ? " · " + pct + "%" : "") + (cont.isEmpty() ? "" : " · " + cont);
                        xferName = name; xferPeer = pc.name;
                        xferSent = sent; xferSize = size;
                        xferIndex = index; xferTotal = total;
                        xferPct = pct;
                        xferMbps = meter != null ? meter.mbps() : 0;
                        // An unknown size shows an indeterminate bar instead of a percentage.
                        Notification progressNote = note("بيبعت لـ " + pc.name, tag + name + (cont.isEmpty() ? "" : " · " + cont), pct, 100, size <= 0);
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        nm.notify(NID, progressNote);
                        ping();
                    }
                }
            }
            // Stalled mid-copy (cut off): let the outer backoff loop resume later.
            if (wd.stalled.get()) return 2;
            int code = c.getResponseCode();
            // 401: the receiver no longer knows this device (unpaired); stop, don't retry.
            if (code == 401) return 3;
            // 409: offset conflict; treated as retry.
            if (code == 409) return 2;
            // Any other status, such as 500, counts as failed with no retry.
            return code == 200 ? 1 : 4;
        } catch (IOException e) { return cancelRequested ? 4 : 2; } // a cancel can close the short stream with an IOException: no retry
          catch (Exception e) { return 4; }
          finally {
            // Always stops the watchdog and drops the connection, whichever return path was taken.
            wd.stop();
            if (c != null) c.disconnect();
        }
    }

    /**
     * Tries the display name first, then the URI's last path segment cut after its final '/', so
     * "docs/a.jpg" becomes "a.jpg". If neither exists, it returns "file".
     */
    private String nameOf(Uri u) {
        String n = null;
        try (Cursor cc = getContentResolver().query(u, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cc != null && cc.moveToFirst()) n = cc.getString(0);
        } catch (Exception ignored) {}
        if (n == null || n.trim().isEmpty()) {
            n = u.getLastPathSegment();
            if (n == null) n = "file"; else { int x = n.lastIndexOf('/'); if (x >= 0) n = n.substring(x + 1); }
        }
        return n;
    }

    /**
     * Returns -1 when the provider gives no size or the query fails, which makes upload skip the
     * resume check.
     */
    private long sizeOf(Uri u) {
        try (Cursor cc = getContentResolver().query(u, new String[]{ OpenableColumns.SIZE }, null, null, null)) {
            if (cc != null && cc.moveToFirst() && !cc.isNull(0)) return cc.getLong(0);
        } catch (Exception ignored) {}
        return -1;
    }

    private void done(String title, String body, boolean ok) {
        xferDone = true; xferOk = ok; xferError = ok ? null : body;
        status = title;
        if (ok) lastFolder = "Download/Beam Drop";
        ping();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id is NID+1 plus milliseconds mod 1000, somewhere from NID+1 to NID+1000, so a
        // result notice does not replace the progress notice.
        nm.notify(NID + 1 + (int) (System.currentTimeMillis() % 1000), note(title, body, 0, 0, false, true));
    }

    private void stopIfIdle() {
        // Stops only once every accepted batch has finished, so a second send during a running
        // batch keeps the service alive.
        if (pending <= 0) {
            busy = false;
            stopForeground(true);
            stopSelf();
        }
    }

    private Notification note(String title, String text, int progress, int max, boolean indeterminate) {
        return note(title, text, progress, max, indeterminate, false);
    }

    /**
     * Finished notices are auto-cancelled and have no progress bar. Ongoing notices show a bar
     * only when max is above 0 or the bar is indeterminate, like the initial spinner with max 0.
     */
    private Notification note(String title, String text, int progress, int max, boolean indeterminate, boolean done) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? NotificationHelper.uploadBuilder(this) : new Notification.Builder(this);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions; the activity is
        // opened on tap.
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        b.setSmallIcon(R.drawable.ic_stat)
         .setContentTitle(title)
         .setContentIntent(pi)
         .setColor(0xFF6D5DFC)
         .setOnlyAlertOnce(true);
        if (text != null) b.setContentText(text);
        if (done) { b.setAutoCancel(true); }
        else {
            b.setOngoing(true);
            if (max > 0 || indeterminate) b.setProgress(max, progress, indeterminate);
        }
        return b.build();
    }

    private static String count(int n) {
        if (n == 1) return "ملف";
        if (n == 2) return "ملفين";
        return n + " ملفات";
    }

    /**
     * Reads listener once into a local, so the null check and the post use the same value.
     */
    private void ping() { Runnable r = listener; if (r != null) ui.post(r); }

    public static void send(Context ctx, String peerId, List<Uri> uris) {
        // The early return for an empty list means uris.get(0) below always exists.
        if (uris == null || uris.isEmpty()) return;
        Intent i = new Intent(ctx, UploadService.class)
                .putExtra("pc", peerId)
                .putParcelableArrayListExtra("uris", new ArrayList<>(uris))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Putting every URI in ClipData lets FLAG_GRANT_READ_URI_PERMISSION give the service read
        // access to all of them, not only the first.
        ClipData clip = ClipData.newRawUri("", uris.get(0));
        for (int k = 1; k < uris.size(); k++) clip.addItem(new ClipData.Item(uris.get(k)));
        i.setClipData(clip);
        if (Build.VERSION.SDK_INT >= 26) NotificationHelper.startForegroundService(ctx, i);
        else ctx.startService(i);
    }

    /**
     * Notification channels exist only from API 26, so earlier versions skip this.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = NotificationHelper.uploadChannel();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * Matches a discovered device by id and writes its address into the given object, which it
     * returns. It returns null when no match is found.
     */
    private Prefs.Pc relocate(Prefs.Pc pc) {
        for (Net.Found f : Net.discover(this, 2500)) {
            if (f.id.equals(pc.id)) { pc.host = f.host; pc.port = f.port; return pc; }
        }
        return null;
    }
}
