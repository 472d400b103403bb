package time;

/**
 * Names one of two clocks: 1 the wall clock, 0 monotonic time since boot.
 */
public final class Clock {

    public final int kind;

    public Clock(int kind) {
        this.kind = kind;
    }
}
