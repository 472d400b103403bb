package time;

import android.os.SystemClock;

/**
 * Reads one of two clocks in milliseconds.
 */
public final class Clock {

    // 1 = wall clock, 0 = monotonic time since boot
    public final int kind;

    public Clock(int kind) {
        this.kind = kind;
    }

    public long getTime() {
        return kind == 1 ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
    }
}
