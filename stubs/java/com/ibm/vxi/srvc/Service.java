/* Stand-in for the VoiceXML interpreter's service API: the base of every platform service. */
package com.ibm.vxi.srvc;

import java.util.Locale;

/**
 * A platform service the interpreter uses.
 */
public interface Service {
    void setProperty(String name, String value) throws ServiceException, IllegalArgumentException;

    String getProperty(String name);

    Locale getLocale();

    void interrupt(boolean immediate) throws ServiceStateError;
}
