/* Stand-in for the VoiceXML interpreter's service API: a language the platform lacks. */
package com.ibm.vxi.srvc;

/**
 * The requested language is not supported.
 */
public class UnsupportedLanguageError extends ServiceStateError {
    public UnsupportedLanguageError(String message) {
        super(message);
    }
}
