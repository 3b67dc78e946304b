/* Stand-in for the VoiceXML interpreter's service API: a service the platform does not offer. */
package com.ibm.vxi.srvc;

/**
 * The platform does not offer the service.
 */
public class ServiceNotSupportedException extends ServiceException {
    public ServiceNotSupportedException(String message) {
        super(message);
    }
}
