/* Stand-in for the VoiceXML interpreter's service API: a resource that cannot be resolved. */
package com.ibm.vxi.srvc;

/**
 * A resource could not be resolved or read.
 */
public class ResourceException extends ServiceException {
    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
