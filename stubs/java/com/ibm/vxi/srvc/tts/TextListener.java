/* Stand-in for the VoiceXML interpreter's service API: receiver of prompt progress. */
package com.ibm.vxi.srvc.tts;

import java.util.EventListener;

/**
 * Told when queued text has been played.
 */
public interface TextListener extends EventListener {
    /**
     * marker: the last speech marker reached, or null; playPosition: ms played since it, or null.
     */
    void textPlayed(String marker, Long playPosition);
}
