/*
 * Tracks the callbacks a pooled object receives as it is handed out, returned and discarded, and
 * checks that a named pool manager is a singleton per name.
 */
package com.ibm.voice.server.common.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ObjectPoolManagerTest {

    /**
     * Records each callback as one letter: i for init, r for returned, d for discarded.
     */
    public static class Pooled implements PoolableObject {
        StringBuffer calls = new StringBuffer();

        public void objInit() {
            calls.append("i");
        }

        public void objReturned() {
            calls.append("r");
        }

        public void objDiscarded() {
            calls.append("d");
        }
    }

    @Test
    public void objectsAreReusedUntilThePoolIsDestroyed() {
        ObjectPoolManager mgr = ObjectPoolManager.getPoolManager("test");
        assertSame(mgr, ObjectPoolManager.getPoolManager("test"));
        mgr.createPool(Pooled.class);
        Pooled a = (Pooled) mgr.getObject(Pooled.class);
        Pooled b = (Pooled) mgr.getObject(Pooled.class);
        assertNotSame(a, b);
        mgr.returnObject(a);
        // A returned object is handed out again before any new one is made, and it gets objInit
        // again.
        assertSame(a, mgr.getObject(Pooled.class));
        mgr.returnObject(a);
        mgr.destroyPool(Pooled.class);
        // Trace for a: get gives i, return gives r, get again gives i, return gives r, and
        // destroying the pool discards it, giving d.
        assertEquals("irird", a.calls.toString());
        mgr.returnObject(b); // no pool any more
        // Returning b after the pool is gone calls objReturned and then objDiscarded.
        assertEquals("ird", b.calls.toString());
    }
}
