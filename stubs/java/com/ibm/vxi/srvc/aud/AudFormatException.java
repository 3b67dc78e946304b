/* Stand-in for the VoiceXML interpreter's service API: an unsupported audio format. */
package com.ibm.vxi.srvc.aud;

import com.ibm.vxi.srvc.ServiceException;

/**
 * The audio format is not supported.
 */
public class AudFormatException extends ServiceException {
    public AudFormatException(String message) {
        super(message);
    }
}
