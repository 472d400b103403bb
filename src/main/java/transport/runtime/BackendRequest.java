package transport.runtime;

import android.content.Context;

import time.Clock;

/**
 * What a backend factory gets to build one backend: the context, both clocks and the name.
 */
public final class BackendRequest {
    public final Context applicationContext;

    public final Clock wallClock;

    public final Clock monotonicClock;

    public final String backendName;

    public BackendRequest(
            Context applicationContext, Clock wallClock, Clock monotonicClock, String backendName) {
        this.applicationContext = applicationContext;
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
        this.backendName = backendName;
    }
}
