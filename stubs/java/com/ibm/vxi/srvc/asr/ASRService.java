/* Stand-in for the VoiceXML interpreter's service API: speech recognition. */
package com.ibm.vxi.srvc.asr;

import com.ibm.vxi.srvc.Grammar;
import com.ibm.vxi.srvc.GrammarException;
import com.ibm.vxi.srvc.GrammarFormatException;
import com.ibm.vxi.srvc.ResourceException;
import com.ibm.vxi.srvc.Service;
import com.ibm.vxi.srvc.ServiceStateError;

import java.util.EventListener;
import java.util.Hashtable;

/**
 * Speech recognition: voice grammars and the listener for results outside any grammar.
 */
public interface ASRService extends Service {
    void setGlobalRejectListener(EventListener listener);

    /**
     * Adds a grammar given inline (data) or by uri; results go to listener.
     */
    Grammar addGrammar(String base, String uri, String data, float weight, String type,
        Hashtable params, EventListener listener, String scope)
        throws ServiceStateError, GrammarException, GrammarFormatException, ResourceException;

    void removeGrammar(Grammar grammar) throws GrammarException, ServiceStateError;
}
