/*
 * Tests the transport runtime wiring: ComponentFactory builds a CreationContext or an
 * EventDatabase depending on its kind, BackendRegistry caches backends by name, and
 * BackendResponse follows value equality rules.
 */
package transport.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import factory.ContextHolder;
import storage.EventDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransportRuntimeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Wraps the application in a ContextHolder; kind 0 yields a CreationContext and kind 1 an
     * EventDatabase, as the tests below cast.
     */
    private ComponentFactory factory(int kind) {
        ContextHolder holder = new ContextHolder();
        holder.instance = app;
        return new ComponentFactory(holder, kind);
    }

    /**
     * "cct" is built once and then served from the cache, while an unknown name returns null and
     * is never cached.
     */
    @Test public void registryBuildsEachBackendOnceAndRefusesUnknownNames() {
        BackendRegistry r = new BackendRegistry(app, (CreationContext) factory(0).get());
        TransportBackend cct = r.getBackend("cct");
        assertNotNull(cct);
        assertSame(cct, r.getBackend("cct"));
        assertNull(r.getBackend("other"));
        assertTrue(!r.backends.containsKey("other"));
    }

    @Test public void componentFactoryKinds() {
        CreationContext c = (CreationContext) factory(0).get();
        assertSame(app, c.applicationContext);
        assertNotNull(c.wallClock);
        EventDatabase db = (EventDatabase) factory(1).get();
        assertEquals(4, db.getWritableDatabase().getVersion());
        assertEquals("com.google.android.datatransport.events", db.getDatabaseName());
        db.close();
    }

    /**
     * Status 0 throws NullPointerException, status 2 prints as TRANSIENT_ERROR, and 1L << 33 is
     * 8589934592, which equality and hashCode both take into account.
     */
    @Test public void backendResponseRules() {
        assertThrows(NullPointerException.class, () -> new BackendResponse(0, 1));
        BackendResponse a = new BackendResponse(2, 1L << 33), b = new BackendResponse(2, 1L << 33);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new BackendResponse(3, 1L << 33));
        assertNotEquals(a.hashCode(), new BackendResponse(2, 1L).hashCode());
        assertEquals("BackendResponse{status=TRANSIENT_ERROR, nextRequestWaitMillis=8589934592}", a.toString());
    }
}
