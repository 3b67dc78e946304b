package com.ibm.voice.server.vc.core;

/**
 * Thrown out of the output queue iterator once the queue has been stopped. A cause, when present,
 * is the error that stopped it.
 */
class OutputStoppedException extends Exception {
    OutputStoppedException(String msg) {
        super(msg);
    }

    OutputStoppedException(Throwable cause) {
        super(cause);
    }
}
