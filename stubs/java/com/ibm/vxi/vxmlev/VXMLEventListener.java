/* Stand-in for the VoiceXML interpreter's debug API: receiver of document and breakpoint events. */
package com.ibm.vxi.vxmlev;

import java.util.EventListener;

/**
 * Told of loaded and unloaded documents and of breakpoints; breakpoint returns to resume.
 */
public interface VXMLEventListener extends EventListener {
    void documentLoaded(DocumentEv event);

    void documentUnloaded(DocumentEv event);

    void breakpoint(BreakpointEv event);
}
