/*
 * Builds VXPEvents: disconnect events use fixed label strings as their source, transfer completion
 * uses the given reason, and info events come from parsing raw message bytes.
 */
package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;

public class VXPEventFactory {

    public static VXPEvent mkDisconnectHangupEv() {
        return new VXPEvent(VXPEvent.DISCONNECT_HUP, "DISCONNECT_HUP");
    }

    public static VXPEvent mkDisconnectTransferEv() {
        return new VXPEvent(VXPEvent.DISCONNECT_XFER, "DISCONNECT_XFER");
    }

    public static VXPEvent mkTransferCompleteEv(String reason) {
        return new VXPEvent(VXPEvent.XFER_COMPLETE, reason);
    }

    /**
     * Parse errors propagate as ParseException, and the result is null when the method is none of
     * the three debug methods checked below.
     */
    public static VXPEvent mkInfoEv(byte[] bytes) throws ParseException {
        VXPEvent ev = null;
        VXMLEVMessage msg = new VXMLEVMessage();
        msg.parse(bytes);
        String method = msg.getMethod();
        if (method.equals("VXML-DBG-RESUME")) {
            ev = new VXPEvent(VXPEvent.INFO_DBG_RESUME, msg);
        } else if (method.equals("VXML-DBG-GET-PROPERTY-NAMES")) {
            ev = new VXPEvent(VXPEvent.INFO_DBG_GETNAMES,msg);
        } else if (method.equals("VXML-DBG-EVALUATE")) {
            ev = new VXPEvent(VXPEvent.INFO_DBG_EVALUATE,msg);
        } 
        return ev;
    }  
 
}
