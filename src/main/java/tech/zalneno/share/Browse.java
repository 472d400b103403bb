/*
 * Runs a repeating discovery loop on the main looper that slows down over time. start resets the
 * counters and posts the first tick. Each tick checks an idle cutoff, submits a scan to the single
 * worker with the current step, and reschedules itself after a growing gap with jitter. discover
 * performs the scan and posts the resulting list back to the handler. deliverFound forwards each
 * entry to the Sink and extends the idle deadline when the list grew. The atomic run flag is what
 * stop and the timeout clear, and the worker-side scan reads it as well.
 */
package tech.zalneno.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

final class Browse {

    /**
     * Ticks and results are both handled on the main thread, so sink, step and foundCount are
     * touched from one thread only.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ExecutorService worker = Io.pool("browse", 1, 1, 2);

    private final AtomicBoolean run = new AtomicBoolean(false);

    /**
     * This is the Runnable that start posts and that each tick reposts, and stop removes it by
     * identity, so it must stay the same instance.
     */
    private final Runnable tick = new SelectRunnable(0, this);

    private Context app;

    private Sink sink;

    private long started;

    private long lastHit;

    private int step;

    private int foundCount;

    /**
     * Delays in milliseconds indexed by step; after the third round the gap stays at 3000.
     */
    private static final int[] GAPS = {700, 1400, 3000};

    private static final long IDLE_MS = 45000L;

    public Browse() {
        super();
    }

    private void tick() {
        if (!run.get()) {
            return;
        }

        long now = System.currentTimeMillis();
        // lastHit starts equal to started and only moves forward, so the second test decides; with
        // no new hits the loop ends once 45 s have passed since start or the last touch.
        // onFinished is reached only here, never from stop.
        if (now - started > IDLE_MS && now - lastHit > IDLE_MS) {
            run.set(false);
            Sink s = sink;
            if (s != null) {
                s.onFinished();
            }
            return;
        }

        Context c = app;
        Sink s = sink;
        // stop nulls the sink, so a tick left over after stop returns without rescheduling and the
        // loop ends.
        if (c == null || s == null) {
            return;
        }

        // A refused submission skips this round's scan, but the tick is still rescheduled below.
        try {
            // scan off the main thread, hand the results back to it
            worker.execute(new ContextRunnable(this, c, step));
        } catch (Exception e) {
        }

        // back off through GAPS, plus up to 20% random jitter
        int wait = GAPS[Math.min(step, GAPS.length - 1)];
        if (step < GAPS.length - 1) {
            step = step + 1;
        }

        // The jitter is up to a fifth of the gap; for example, a 1400 ms gap gives a delay between
        // 1400 and 1679 ms.
        int jitter = (int) (Math.random() * (wait * 0.2));
        handler.postDelayed(tick, wait + jitter);
    }

    static void runTick(Browse b) {
        b.tick();
    }

    static void discover(Browse b, Context c, int step) {
        if (!b.run.get()) {
            return;
        }
        // Only the first round, step 0, passes true as the third argument.
        List<Net.Found> found = Net.discover(c, 700, step == 0);
        // The flag is checked again after the blocking scan, so a stop during the scan drops its
        // results instead of posting them.
        if (!b.run.get()) {
            return;
        }
        b.handler.post(new DualArgRunnable(b, found, 0));
    }

    public void start(Context c, Sink s) {
        // Stopping first removes any pending tick and drops the old sink before the new session's
        // fields are set.
        stop();
        app = c.getApplicationContext();
        sink = s;
        step = 0;
        lastHit = started = System.currentTimeMillis();
        foundCount = 0;
        run.set(true);
        handler.post(tick);
    }

    public void stop() {
        run.set(false);
        handler.removeCallbacks(tick);
        sink = null;
    }

    public void touch() {
        lastHit = System.currentTimeMillis();
    }

    static void deliverFound(Browse b, List<Net.Found> found) {
        b.deliverFound(found);
    }

    /**
     * The whole list is delivered each time, so the sink sees earlier entries again. Only growth
     * refreshes lastHit: with sizes 3 then 3 there is no refresh, but with 3 then 5 there is one,
     * and a shrink lowers the baseline.
     */
    private void deliverFound(List<Net.Found> foundList) {
        if (!run.get() || sink == null || foundList == null) {
            return;
        }

        if (foundList.size() > foundCount) {
            lastHit = System.currentTimeMillis();
        }
        foundCount = foundList.size();

        for (Net.Found f : foundList) {
            sink.onFound(f);
        }
    }

    public interface Sink {
        void onFound(Net.Found f);

        void onFinished();
    }
}
