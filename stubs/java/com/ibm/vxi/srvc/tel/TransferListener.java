/* Stand-in for the VoiceXML interpreter's service API: the listener of a call transfer. */
package com.ibm.vxi.srvc.tel;

import java.util.EventListener;

/**
 * The listener given with a call transfer.
 */
public interface TransferListener extends EventListener {
}
