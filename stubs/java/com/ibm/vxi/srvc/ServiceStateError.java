/* Stand-in for the VoiceXML interpreter's service API: the unchecked service failure. */
package com.ibm.vxi.srvc;

/**
 * A service was used in a state that does not allow the operation, or failed while doing it.
 */
public class ServiceStateError extends RuntimeException {
    public ServiceStateError(String message) {
        super(message);
    }
}
