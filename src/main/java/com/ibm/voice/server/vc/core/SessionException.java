package com.ibm.voice.server.vc.core;

/**
 * A failed exchange with the MRCP server: a refused request, no reply in time or a broken
 * connection.
 */
class SessionException extends Exception {

    SessionException(String message) {
        super(message);
    }

    SessionException(Throwable cause) {
        super(cause);
    }
}
