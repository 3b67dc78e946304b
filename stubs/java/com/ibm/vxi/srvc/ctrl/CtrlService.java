/* Stand-in for the VoiceXML interpreter's service API: turn control and audio files. */
package com.ibm.vxi.srvc.ctrl;

import com.ibm.vxi.srvc.NoResourceError;
import com.ibm.vxi.srvc.Service;
import com.ibm.vxi.srvc.ServiceException;
import com.ibm.vxi.srvc.ServiceStateError;
import com.ibm.vxi.srvc.UnsupportedLanguageError;
import com.ibm.vxi.srvc.aud.AudFormatException;
import com.ibm.vxi.srvc.aud.AudListener;

import java.util.Hashtable;

/**
 * Runs the input and output turns and queues audio files.
 */
public interface CtrlService extends Service {
    /**
     * Plays the queued output, then collects input (or records).
     */
    void waitForInput() throws ServiceStateError, UnsupportedLanguageError, NoResourceError;

    /**
     * Plays the queued output.
     */
    void waitForOutput() throws ServiceStateError, UnsupportedLanguageError, NoResourceError;

    void asyncPlay(String base, String uri, AudListener listener, Hashtable params)
        throws ServiceStateError, ServiceException, AudFormatException;
}
