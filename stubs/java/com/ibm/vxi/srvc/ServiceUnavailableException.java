/* Stand-in for the VoiceXML interpreter's service API: a service that cannot be created. */
package com.ibm.vxi.srvc;

/**
 * The service cannot be created now.
 */
public class ServiceUnavailableException extends ServiceException {
    public ServiceUnavailableException(String message) {
        super(message);
    }
}
