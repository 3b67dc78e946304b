package com.ibm.voice.server.common.sysmgmt;

/**
 * A management bean could not be set up or removed.
 */
public class MBeanException extends Exception {

    public MBeanException(String msg) {
        super(msg);
    }

    public MBeanException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
