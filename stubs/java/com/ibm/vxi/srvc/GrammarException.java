/* Stand-in for the VoiceXML interpreter's service API: a grammar the platform refuses. */
package com.ibm.vxi.srvc;

/**
 * A grammar could not be processed.
 */
public class GrammarException extends ServiceException {
    public GrammarException(String message) {
        super(message);
    }
}
