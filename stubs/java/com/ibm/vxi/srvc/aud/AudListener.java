/* Stand-in for the VoiceXML interpreter's service API: receiver of audio events. */
package com.ibm.vxi.srvc.aud;

import java.util.EventListener;

/**
 * Told when audio was played or a recording ended.
 */
public interface AudListener extends EventListener {
    void audioEvent(AudEvent event);
}
