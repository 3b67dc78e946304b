/* Stand-in for the VoiceXML interpreter's service API: telephony and DTMF. */
package com.ibm.vxi.srvc.tel;

import com.ibm.vxi.srvc.Grammar;
import com.ibm.vxi.srvc.GrammarException;
import com.ibm.vxi.srvc.GrammarFormatException;
import com.ibm.vxi.srvc.ResourceException;
import com.ibm.vxi.srvc.Service;
import com.ibm.vxi.srvc.ServiceStateError;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Call control and DTMF grammars.
 */
public interface TelService extends Service {
    void disconnect(HashMap namelist) throws ServiceStateError;

    void setDisconnectListener(DisconnectListener listener);

    void transfer(String dest, int type, long timeout, long maxtime, String aai, TransferListener listener)
        throws ServiceStateError, TransferException, CallNotConnectedException;

    void setGlobalRejectListener(EventListener listener);

    /**
     * Adds a DTMF grammar given inline (data) or by uri; results go to listener.
     */
    Grammar addGrammar(String base, String uri, String data, float weight, String type,
        Hashtable params, EventListener listener, String scope)
        throws ServiceStateError, GrammarException, GrammarFormatException, ResourceException;

    void removeGrammar(Grammar grammar) throws GrammarException, ServiceStateError;
}
