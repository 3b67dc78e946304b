/* Stand-in for the VoiceXML interpreter's service API: a DTMF recognition result. */
package com.ibm.vxi.srvc.tel;

import java.util.EventObject;

/**
 * A DTMF result. Ids: 1 match, 2 nomatch, 3 noinput.
 */
public class DTMFEvent extends EventObject {
    private int id;
    private String digits;
    private String siScript;

    public DTMFEvent(Object source, int id, String digits, String siScript) {
        super(source);
        this.id = id;
        this.digits = digits;
        this.siScript = siScript;
    }

    public int getId() {
        return id;
    }

    public String getDigits() {
        return digits;
    }

    public String getSiScript() {
        return siScript;
    }
}
