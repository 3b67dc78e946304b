/* Stand-in for the VoiceXML interpreter's service API: a missing platform resource. */
package com.ibm.vxi.srvc;

/**
 * A resource the operation needs is not available.
 */
public class NoResourceError extends ServiceStateError {
    public NoResourceError(String message) {
        super(message);
    }
}
