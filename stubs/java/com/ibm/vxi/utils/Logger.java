/* Stand-in for the VoiceXML interpreter's API: the log the interpreter writes to. */
package com.ibm.vxi.utils;

/**
 * Where the interpreter's messages go. A message code names a text in the message bundle.
 */
public interface Logger {
    /**
     * Raw text, collected until a code 50217 message flushes it.
     */
    void log(String comment);

    void log(int priority, String comment);

    void log(int priority, int messageCode, String comment);
}
