/* Stand-in for the VoiceXML interpreter's API: the source of its debug events. */
package com.ibm.vxi.intp;

/**
 * Tells which element the interpreter is about to execute.
 */
public class VXIEventSupportImplDebug {
    private String information;

    VXIEventSupportImplDebug() {
    }

    void setElement(String element, int line) {
        information = "Executing element " + element + ":line " + line;
    }

    /**
     * "Executing element NAME:line N": the element's name starts at index 18.
     */
    public String getInformation() {
        return information;
    }
}
