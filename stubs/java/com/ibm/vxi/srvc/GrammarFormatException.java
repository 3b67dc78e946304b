/* Stand-in for the VoiceXML interpreter's service API: a grammar that does not compile. */
package com.ibm.vxi.srvc;

/**
 * The grammar's format or language is wrong.
 */
public class GrammarFormatException extends GrammarException {
    public GrammarFormatException(String message) {
        super(message);
    }
}
