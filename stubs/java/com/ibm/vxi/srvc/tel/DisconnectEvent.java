/* Stand-in for the VoiceXML interpreter's service API: the caller hung up. */
package com.ibm.vxi.srvc.tel;

import java.util.EventObject;

/**
 * The call was disconnected by the far end.
 */
public class DisconnectEvent extends EventObject {
    public DisconnectEvent(TelService source) {
        super(source);
    }
}
