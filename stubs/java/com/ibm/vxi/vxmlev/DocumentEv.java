/* Stand-in for the VoiceXML interpreter's debug API: a document was loaded or unloaded. */
package com.ibm.vxi.vxmlev;

import java.util.EventObject;

/**
 * A loaded document: its URI, source bytes and encoding, and its breakpoints.
 */
public class DocumentEv extends EventObject {
    private String uri;
    private byte[] bytes;
    private String encoding;
    private Locator[] breakpoints;

    public DocumentEv(Object source, String uri, byte[] bytes, String encoding, Locator[] breakpoints) {
        super(source);
        this.uri = uri;
        this.bytes = bytes;
        this.encoding = encoding;
        this.breakpoints = breakpoints;
    }

    public String getDocumentURI() {
        return uri;
    }

    public byte[] getDocumentBytes() {
        return bytes;
    }

    public String getDocumentEncoding() {
        return encoding;
    }

    public Locator[] getDocumentBreakpoints() {
        return breakpoints;
    }
}
