package com.ibm.voice.server.vxp;

/**
 * VXPManager.getVXP() was called before VXPManager.init().
 */
public class NotInitializedError extends RuntimeException {

    public NotInitializedError(String msg) {
        super(msg);
    }
}
