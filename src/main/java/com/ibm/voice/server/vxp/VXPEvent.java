/*
 * An event that carries an int type code, taken from the constants below, together with a source
 * object, which for the debug codes is the parsed message.
 */
package com.ibm.voice.server.vxp;

import java.util.EventObject;

public class VXPEvent extends EventObject {

    static final int DISCONNECT_HUP = 0;
    static final int DISCONNECT_XFER = 1;
    static final int XFER_COMPLETE = 2;
    static final int INFO_DBG_RESUME = 3;
    static final int INFO_DBG_GETNAMES = 4;
    static final int INFO_DBG_EVALUATE = 5;

    int type;

    VXPEvent(int type, Object source) {
        super(source);
        this.type = type;
    }
}
