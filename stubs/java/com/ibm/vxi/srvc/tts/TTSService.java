/* Stand-in for the VoiceXML interpreter's service API: text to speech. */
package com.ibm.vxi.srvc.tts;

import com.ibm.vxi.srvc.Service;
import com.ibm.vxi.srvc.ServiceStateError;

/**
 * Queues plain text or an SSML fragment for output in the service's locale.
 */
public interface TTSService extends Service {
    /**
     * bargeinType: 0 none, 1 hotword, 2 speech.
     */
    void speak(String text, TextListener listener, short bargeinType) throws ServiceStateError;
}
