package com.ibm.voice.server.common.pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Named set of object pools, one pool per class of PoolableObject.
 */
public final class ObjectPoolManager {
    private static final Hashtable MANAGERS = new Hashtable();

    private final HashMap pools = new HashMap();

    private ObjectPoolManager() {
    }

    /**
     * @return the one manager of that name, created on first use
     */
    public static ObjectPoolManager getPoolManager(String name) {
        synchronized (MANAGERS) {
            ObjectPoolManager mgr = (ObjectPoolManager) MANAGERS.get(name);
            if (mgr == null) {
                mgr = new ObjectPoolManager();
                MANAGERS.put(name, mgr);
            }
            return mgr;
        }
    }

    public synchronized void createPool(Class cls) {
        if (!pools.containsKey(cls))
            pools.put(cls, new ArrayList());
    }

    /**
     * Removes the pool and discards the objects it holds.
     */
    public synchronized void destroyPool(Class cls) {
        List pool = (List) pools.remove(cls);
        if (pool != null) {
            for (Iterator i = pool.iterator(); i.hasNext();)
                ((PoolableObject) i.next()).objDiscarded();
        }
    }

    /**
     * @return a pooled instance of cls, or a new one when none is free; objInit() has been called
     */
    public Object getObject(Class cls) {
        PoolableObject obj = null;
        synchronized (this) {
            List pool = (List) pools.get(cls);
            if (pool != null && !pool.isEmpty())
                obj = (PoolableObject) pool.remove(pool.size() - 1);
        }
        if (obj == null) {
            try {
                obj = (PoolableObject) cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + cls.getName(), e);
            }
        }
        obj.objInit();
        return obj;
    }

    /**
     * Puts obj back into the pool of its class; without such a pool obj is discarded.
     */
    public void returnObject(Object obj) {
        PoolableObject po = (PoolableObject) obj;
        po.objReturned();
        synchronized (this) {
            List pool = (List) pools.get(obj.getClass());
            if (pool != null) {
                pool.add(po);
                return;
            }
        }
        po.objDiscarded();
    }
}
