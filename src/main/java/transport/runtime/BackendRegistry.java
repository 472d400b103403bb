/*
 * Creates transport backends lazily by name from factories that BackendBuilder resolves and keeps
 * them in a map for reuse. Each backend gets a BackendRequest built from the shared
 * CreationContext's application context, both clocks and the requested name. The constructor gives
 * the builder the application context and clears its cache before any lookup happens.
 */
package transport.runtime;

import android.content.Context;

import backend.BackendBuilder;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

public final class BackendRegistry {

    public final BackendBuilder backendBuilder;

    /**
     * Maps each backend name to its TransportBackend.
     */
    public final HashMap backends;

    public final CreationContext creationContext;

    public BackendRegistry(Context applicationContext, CreationContext creationContext) {
        BackendBuilder builder = new BackendBuilder();
        builder.cache = null;
        builder.context = applicationContext;
        backends = new HashMap<>();
        backendBuilder = builder;
        this.creationContext = creationContext;
    }

    // Backends are created once per name and cached; an unknown name gives null.
    public final synchronized TransportBackend getBackend(String name) {
        // containsKey, rather than a null check on get, lets a null returned by a factory stay
        // cached instead of being rebuilt.
        if (backends.containsKey(name)) {
            return (TransportBackend) backends.get(name);
        }

        CctBackendFactory factory = backendBuilder.getFactory(name);
        if (factory == null) {
            return null;
        }

        TransportBackend backend =
                factory.create(
                        new BackendRequest(
                                creationContext.applicationContext,
                                creationContext.wallClock,
                                creationContext.monotonicClock,
                                name));
        backends.put(name, backend);
        return backend;
    }
}
