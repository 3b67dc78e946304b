/*
 * Holds the package's logger and tracer, each created once from LogFactory under the package name,
 * and forwards a call id, class name and method name to them. isL1 and isL3 let callers skip
 * building trace text that would not be written. Every err form logs with the same severity value.
 */
package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

/**
 * Logging and tracing of this package. An error is logged as its message key with its argument.
 */
final class RAS {

    private static final String NAME = "com.ibm.voice.server.vxp";

    /** The package's logger. */
    static final ILogger log = LogFactory.createLogger(NAME, "VXP", "VXP");

    private static final ITracer tracer = LogFactory.createTracer(NAME, "VXP");

    /** Trace types of levels 1 and 3. */
    private static final long L1 = 2048L, L3 = 8192L;

    /**
     * Only static members, so no instance is made.
     */
    private RAS() {
    }

    static boolean isL1() {
        return tracer.isLevel1();
    }

    static boolean isL3() {
        return tracer.isLevel3();
    }

    static void l1(Object cid, String cn, String mn, String msg) {
        tracer.trace(cid, L1, cn, mn, msg);
    }

    static void l1(Object cid, String cn, String mn, String msg, Throwable t) {
        tracer.trace(cid, L1, cn, mn, msg, t);
    }

    static void l3(Object cid, String cn, String mn, String msg) {
        tracer.trace(cid, L3, cn, mn, msg);
    }

    static void enter(Object cid, String cn, String mn) {
        tracer.entry(cid, cn, mn);
    }

    static void enter(Object cid, String cn, String mn, Object arg) {
        tracer.entry(cid, cn, mn, arg);
    }

    static void exit(Object cid, String cn, String mn) {
        tracer.exit(cid, cn, mn);
    }

    static void err(Object cid, String cn, String mn, Exception e) {
        log.exception(cid, 4L, cn, mn, e);
    }

    static void err(Object cid, String cn, String mn, String msgKey, Object arg) {
        log.textMessage(cid, 4L, cn, mn, msgKey, arg);
    }

    /**
     * The message and the exception go out as two separate log entries.
     */
    static void err(Object cid, String cn, String mn, String msgKey, Object arg, Exception e) {
        log.textMessage(cid, 4L, cn, mn, msgKey, arg);
        log.exception(cid, 4L, cn, mn, e);
    }
}
