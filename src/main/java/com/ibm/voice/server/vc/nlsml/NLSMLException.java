package com.ibm.voice.server.vc.nlsml;

/**
 * An NLSML result could not be read.
 */
public class NLSMLException extends Exception {

    public NLSMLException(String msg) {
        super(msg);
    }

    public NLSMLException(Throwable cause) {
        super(cause);
    }
}
