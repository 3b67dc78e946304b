package com.ibm.voice.server.common.pool;

/**
 * An object kept in an ObjectPoolManager pool.
 */
public interface PoolableObject {

    /** Called each time the object is handed out. */
    void objInit();

    /** Called each time the object comes back to the pool. */
    void objReturned();

    /** Called when the pool drops the object for good. */
    void objDiscarded();
}
