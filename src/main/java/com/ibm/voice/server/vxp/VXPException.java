package com.ibm.voice.server.vxp;

/**
 * A VXP request could not be done.
 */
public class VXPException extends Exception {

    public VXPException(String msg) {
        super(msg);
    }

    public VXPException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
