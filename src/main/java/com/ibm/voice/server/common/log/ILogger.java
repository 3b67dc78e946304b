package com.ibm.voice.server.common.log;

/**
 * Message log. Types: 1 information, 2 warning, 4 error. sid is the session the message belongs
 * to, or null.
 */
public interface ILogger {

    void textMessage(Object sid, long type, String cn, String mn, String msg);

    void textMessage(Object sid, long type, String cn, String mn, String msg, Object data);

    void exception(Object sid, long type, String cn, String mn, Exception e);
}
