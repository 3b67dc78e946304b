/* Stand-in for the VoiceXML interpreter's service API: receiver of speech results. */
package com.ibm.vxi.srvc.asr;

import java.util.EventListener;

/**
 * Receives speech recognition results.
 */
public interface GrammarListener extends EventListener {
    void speechInput(GrammarEvent event);
}
