package com.ibm.voice.server.common.log;

/**
 * Trace. Level 1 is the least detailed, level 3 the most; a trace type maps to one of them.
 */
public interface ITracer {

    void entry(Object sid, String cn, String mn);

    void entry(Object sid, String cn, String mn, Object arg);

    void entry(Object sid, String cn, String mn, Object arg1, Object arg2);

    void exit(Object sid, String cn, String mn);

    void exit(Object sid, String cn, String mn, Object result);

    void trace(Object sid, long type, String cn, String mn, String msg);

    void trace(Object sid, long type, String cn, String mn, String msg, Object data);

    boolean isLevel1();

    boolean isLevel2();

    boolean isLevel3();

    boolean isLoggable(long type);
}
