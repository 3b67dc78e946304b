/* Stand-in for the VoiceXML interpreter's service API: telephony failure. */
package com.ibm.vxi.srvc.tel;

import com.ibm.vxi.srvc.ServiceException;

/**
 * A call transfer failed.
 */
public class TransferException extends ServiceException {
    public TransferException(String message) {
        super(message);
    }
}
