/*
 * Immutable holder for the application context, a wall clock and a monotonic clock;
 * BackendRegistry passes them into every backend it creates.
 */
package transport.runtime;

import android.content.Context;

import time.Clock;

public final class CreationContext {
  public final Context applicationContext;

  public final Clock wallClock;

  public final Clock monotonicClock;

  public CreationContext(Context applicationContext, Clock wallClock, Clock monotonicClock) {
    this.applicationContext = applicationContext;
    this.wallClock = wallClock;
    this.monotonicClock = monotonicClock;
  }

}
