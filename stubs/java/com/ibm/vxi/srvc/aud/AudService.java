/* Stand-in for the VoiceXML interpreter's service API: recording and playing recordings. */
package com.ibm.vxi.srvc.aud;

import com.ibm.vxi.srvc.Service;
import com.ibm.vxi.srvc.ServiceException;
import com.ibm.vxi.srvc.ServiceStateError;

/**
 * Records the caller and plays back recordings and saved utterances.
 */
public interface AudService extends Service {
    /**
     * Prepares a recording under uri that the next input turn makes; the listener gets its
     * AudEvent. Negative maxtime or finalsilence, or a null mediaFormat, take the defaults.
     */
    void record(String uri, String mediaFormat, AudListener listener, long maxtime, boolean beep,
        long finalsilence) throws ServiceStateError, ServiceException;

    /**
     * Queues a recording or saved utterance for output.
     */
    void play(String uri, AudListener listener, short bargeinType) throws ServiceStateError;
}
