package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.Grammar;

import java.util.EventListener;
import java.util.Locale;

/**
 * The handle of a grammar defined on the recognizer. contentID is the content-id the grammar was
 * defined under; the NLSML result names it in its grammar attribute.
 */
final class GrammarKey implements Grammar {
    final String contentID;
    /** 0 voice, 1 dtmf */
    final int mode;
    final EventListener listener;
    final Locale locale;
    final String xmlLang;
    final String uri;
    boolean isActive;

    GrammarKey(int contentID, int mode, EventListener listener, Locale locale, String xmlLang, String uri,
            float weight) {
        this.contentID = Integer.toString(contentID);
        this.mode = mode;
        this.listener = listener;
        this.locale = locale;
        this.xmlLang = xmlLang;
        this.uri = uri;
        this.isActive = true;
    }

    void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * The grammar URI, or the content id of an inline grammar.
     */
    public String toString() {
        return (uri != null) ? uri : contentID;
    }
}
