/* Stand-in for the VoiceXML interpreter's service API: the checked service failure. */
package com.ibm.vxi.srvc;

/**
 * A service operation failed.
 */
public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
