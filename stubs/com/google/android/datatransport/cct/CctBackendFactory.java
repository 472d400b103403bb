/*
 * A stand-in for the Play services CCT logging backend factory, which uploads to a remote logging
 * server that is not available here.
 */
package com.google.android.datatransport.cct;

import transport.runtime.BackendRequest;
import transport.runtime.TransportBackend;

public final class CctBackendFactory {

    // Each call gives a new backend.
    public TransportBackend create(BackendRequest r) {
        return new Backend();
    }

    /** Sends nothing. */
    public static final class Backend implements TransportBackend {
    }
}
