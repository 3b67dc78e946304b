/*
 * Forwards setupSession and teardownSession to the manager and every other request to the runtime
 * the manager holds for the session's call id, so a call needs setupSession before prepare, run,
 * cancel or handleEvent.
 */
package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.WorkException;

/**
 * The VXP singleton: session requests go to the manager, the others to the call's runtime.
 */
final class VXPImpl implements VXP {

    private final VXPManager manager;

    VXPImpl(VXPManager manager) {
        this.manager = manager;
    }

    public void setupSession(VSession session, VXPListener listener) {
        manager.setupSession(session, listener);
    }

    public void teardownSession(VSession session) {
        manager.teardownSession(session);
    }

    public void prepare(VSession session, DocumentInfo document)
        throws VXPException, WorkException {
        // The runtime is found by call id alone; the session is still passed so the runtime can
        // read its properties.
        manager.getRuntime(session.getCallID()).prepare(session, document);
    }

    public void run(VSession session, DocumentInfo document)
        throws VXPException, WorkException {
        manager.getRuntime(session.getCallID()).run(session, document);
    }

    public void cancel(VSession session) throws VXPStateException {
        manager.getRuntime(session.getCallID()).cancel();
    }

    public void handleEvent(VSession session, VXPEvent event) throws VXPStateException {
        manager.getRuntime(session.getCallID()).handleEvent(event);
    }
}
