/*
 * A Provider that builds a fresh object on each get from the context held in contextHolder: either
 * a CreationContext with two clocks, or an EventDatabase using the schema version from
 * DbVersionProvider and a fixed database name.
 */
package transport.runtime;

import android.content.Context;

import factory.ContextHolder;
import storage.DbVersionProvider;
import storage.EventDatabase;
import time.Clock;

import javax.inject.Provider;

public final class ComponentFactory implements Provider {

    // 0 builds the CreationContext, any other value the event database
    public final int kind;

    public final ContextHolder contextHolder;

    public ComponentFactory(ContextHolder contextHolder, int kind) {
      this.kind = kind;
      this.contextHolder = contextHolder;
    }

    @Override
    public final Object get() {
      switch (kind) {
        case 0:
          {
            Context context = (Context) contextHolder.instance;
            // By the parameter order of CreationContext, Clock(1) becomes the wall clock and
            // Clock(0) the monotonic clock.
            return new CreationContext(context, new Clock(1), new Clock(0));
          }
        default:
          {
            Context context = (Context) contextHolder.instance;
            int version = DbVersionProvider.INSTANCE.get();
            return new EventDatabase(context, version, "com.google.android.datatransport.events");
          }
      }
    }

}
