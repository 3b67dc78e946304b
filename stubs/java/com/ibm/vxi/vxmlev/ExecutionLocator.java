/* Stand-in for the VoiceXML interpreter's debug API: a frame of the execution stack. */
package com.ibm.vxi.vxmlev;

/**
 * A place in the document of the given URI.
 */
public class ExecutionLocator extends Locator {
    private String uri;

    public ExecutionLocator(String uri, int line, int column) {
        super(line, column);
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }
}
