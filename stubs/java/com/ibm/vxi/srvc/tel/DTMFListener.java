/* Stand-in for the VoiceXML interpreter's service API: receiver of DTMF results. */
package com.ibm.vxi.srvc.tel;

import java.util.EventListener;

/**
 * Receives DTMF recognition results.
 */
public interface DTMFListener extends EventListener {
    void dtmfInput(DTMFEvent event);
}
