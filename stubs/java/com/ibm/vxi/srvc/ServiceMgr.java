/* Stand-in for the VoiceXML interpreter's service API: the factory of one kind of service. */
package com.ibm.vxi.srvc;

import java.util.Locale;

/**
 * Creates and releases the services of one kind.
 */
public interface ServiceMgr {
    Service createService(Locale locale, Object sessionInfo)
        throws ServiceUnavailableException, ServiceNotSupportedException;

    void releaseService(Service service);
}
