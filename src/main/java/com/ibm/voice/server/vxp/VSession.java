package com.ibm.voice.server.vxp;

import java.util.Map;

/**
 * One call as the host describes it: its call id, its properties ("ibm-toolkit" selects the
 * toolkit runtime, "mediaOutputUri" is the URI where the caller receives audio) and the
 * variables passed to the dialog.
 */
public class VSession {

    private final String callID;
    private final Map properties;
    private final Map sessionVars;

    public VSession(String callID, Map properties, Map sessionVars) {
        this.callID = callID;
        this.properties = properties;
        this.sessionVars = sessionVars;
    }

    public String getCallID() {
        return callID;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public Map getSessionVars() {
        return sessionVars;
    }
}
