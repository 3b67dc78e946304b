/* Stand-in for the VoiceXML interpreter's service API: receiver of hangups. */
package com.ibm.vxi.srvc.tel;

import java.util.EventListener;

/**
 * Told when the caller hangs up.
 */
public interface DisconnectListener extends EventListener {
    void disconnect(DisconnectEvent event);
}
