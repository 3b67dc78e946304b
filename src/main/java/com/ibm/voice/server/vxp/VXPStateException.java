package com.ibm.voice.server.vxp;

/**
 * The call has no session, or its session cannot take the request.
 */
public class VXPStateException extends VXPException {

    public VXPStateException(String msg) {
        super(msg);
    }
}
