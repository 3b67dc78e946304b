package com.ibm.voice.server.common;

/**
 * A piece of work could not be scheduled.
 */
public class WorkException extends Exception {

    public WorkException(String msg) {
        super(msg);
    }

    public WorkException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
