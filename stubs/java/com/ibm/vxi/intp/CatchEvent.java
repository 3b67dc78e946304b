/* Stand-in for the VoiceXML interpreter's API: a VoiceXML event thrown out of a dialog. */
package com.ibm.vxi.intp;

/**
 * A VoiceXML event (e.g. error.badfetch) and its message.
 */
public class CatchEvent extends Exception {
    private String thrown;

    public CatchEvent(String thrown, String message) {
        super(message);
        this.thrown = thrown;
    }

    /**
     * The event name.
     */
    public String getThrown() {
        return thrown;
    }

    public String toString() {
        return thrown + ": " + getMessage();
    }
}
