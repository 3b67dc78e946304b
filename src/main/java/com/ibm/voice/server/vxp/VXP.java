package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.WorkException;

/**
 * The host's interface to VXP: one VoiceXML dialog per call, the call named by its VSession.
 */
public interface VXP {

    /** Assigns a runtime to the call; the listener gets its callbacks. */
    public void setupSession(VSession session, VXPListener listener);

    /** Cancels whatever the call's runtime does and releases it. */
    public void teardownSession(VSession session);

    /** Loads the document; the listener gets vxmlPrepared or vxmlError. */
    public void prepare(VSession session, DocumentInfo document)
        throws VXPException, WorkException;

    /** Runs the document, or the prepared one when document is null. */
    public void run(VSession session, DocumentInfo document)
        throws VXPException, WorkException;

    /** Cancels the dialog in progress and waits for it to end. */
    public void cancel(VSession session) throws VXPStateException;

    /** Passes an event of the host (hangup, transfer end, toolkit request) to the call's runtime. */
    public void handleEvent(VSession session, VXPEvent event) throws VXPStateException;
}
