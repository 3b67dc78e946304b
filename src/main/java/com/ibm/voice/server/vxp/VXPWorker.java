package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.WorkException;

/**
 * A piece of work of a runtime that runs on a thread of its own, named getName().
 */
abstract class VXPWorker implements Runnable {

    private Thread thread = null;

    /** The work. */
    public abstract void runWork();

    /** The name of the worker's thread. */
    public abstract String getName();

    public final void run() {
        runWork();
    }

    /**
     * Starts runWork() on a new thread.
     * @throws WorkException if no thread can be started
     */
    public void start() throws WorkException {
        thread = new Thread(this, getName());
        try {
            thread.start();
        } catch (OutOfMemoryError oome) {
            throw new WorkException(getName(), oome);
        }
    }

    /**
     * Waits at most ms milliseconds for the work to end.
     */
    public void join2(long ms) {
        try {
            thread.join(ms);
        } catch (InterruptedException ie) {
            RAS.l1(null, "VXPWorker", "join2", "interrupted", ie);
        }
    }
}
