package backend;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

/**
 * Hands out the backend factory for a backend name. Only "cct" is known.
 */
public final class BackendBuilder {

    public Object cache;

    public Context context;

    // Every call for "cct" gives a new factory; any other name gives null.
    public CctBackendFactory getFactory(String name) {
        if ("cct".equals(name)) {
            return new CctBackendFactory();
        }
        return null;
    }
}
