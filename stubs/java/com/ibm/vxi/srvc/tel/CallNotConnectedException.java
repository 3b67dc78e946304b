/* Stand-in for the VoiceXML interpreter's service API: telephony failure. */
package com.ibm.vxi.srvc.tel;

import com.ibm.vxi.srvc.ServiceException;

/**
 * The call is not connected.
 */
public class CallNotConnectedException extends ServiceException {
    public CallNotConnectedException(String message) {
        super(message);
    }
}
