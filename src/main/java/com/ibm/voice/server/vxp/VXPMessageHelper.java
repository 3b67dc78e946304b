/*
 * Builds VXMLEV messages from runtime outcomes: errors, turn output, turn input and debug
 * breakpoints. Each message gets its method name and the caller's sequence number, and the details
 * go into headers or the body.
 */
package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.common.message.vxmlev.Constants;
import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;
import com.ibm.voice.server.vc.TurnInputEvent;
import com.ibm.voice.server.vc.TurnOutputEvent;
import com.ibm.vxi.intp.CatchEvent;
import com.ibm.vxi.intp.VXIEventSupportImplDebug;
import com.ibm.vxi.vxmlev.BreakpointEv;
import com.ibm.vxi.vxmlev.ExecutionLocator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class VXPMessageHelper implements Constants {

    public static VXMLEVMessage createErrorMessage(int seqNbr, Throwable cause, String addInfo) {
        VXMLEVMessage msg = new VXMLEVMessage("VXML-ERROR", seqNbr);
        Throwable rootCause = cause;
        // Only the innermost cause of the chain is reported; for example, a RuntimeException
        // wrapping an IOException("x") gives the cause header "x".
        while (rootCause.getCause() != null) { // back-trace to root cause.
            rootCause = rootCause.getCause();
        }
        // For a CatchEvent, addInfo is ignored, and the event's own message becomes the additional
        // info.
        if (rootCause instanceof CatchEvent) {
            CatchEvent ce = (CatchEvent)rootCause;
            msg.setHeader("cause", ce.getThrown());
            msg.setHeader("additional-info", ce.getMessage());
        } else {
            msg.setHeader("cause", rootCause.getMessage());
            if (addInfo != null) {
                msg.setHeader("additional-info", addInfo);
            }
        }
        return msg;
    }

    public static VXMLEVMessage createTurnMessage(int seqNbr, TurnOutputEvent toe) 
        throws ParseException {
        VXMLEVMessage msg = new VXMLEVMessage("VXML-TURN-OUTPUT", seqNbr);
        List outputQ = toe.getOutputQ();
        // A null or empty output queue yields a message with no body.
        if ((outputQ == null) || (outputQ.size() <= 0)) return msg;
        
        Iterator iter = outputQ.iterator();
        // Items are joined with CRLF, so ["a","b"] becomes "a\r\nb".
        StringBuffer sb = new StringBuffer(iter.next().toString());
        while (iter.hasNext()) {
            sb.append("\r\n").append(iter.next());
        }
        msg.setBody(sb.toString());
        return msg;
    }

    public static VXMLEVMessage createTurnMessage(int seqNbr, TurnInputEvent tie) 
        throws ParseException {
        VXMLEVMessage msg = new VXMLEVMessage("VXML-TURN-INPUT", seqNbr);
        List outputList = tie.getGrammars();
        // Grammars are joined with commas, so [g1,g2] becomes "g1,g2"; an empty list still sets
        // the header, with an empty value.
        if (outputList.size() != 0){
            Iterator it = outputList.iterator();
            StringBuffer sb = new StringBuffer(it.next().toString());
            while(it.hasNext()){
                sb.append(',').append(it.next());
            }
            msg.setHeader("grammars", sb.toString());
        } else {
            msg.setHeader("grammars", "");
        }
        List outputQ = tie.getResults();
        // A null result list means "noinput" and an empty one means "nomatch"; otherwise the
        // accepted flag decides the result, and the list is serialized into the body.
        if (outputQ == null) {
            msg.setHeader("result", "noinput");
        } else if (outputQ.size() == 0) {
            msg.setHeader("result", "nomatch");
        } else {
            msg.setHeader("result", tie.isAccepted() ? "match" : "nomatch");
            try {
                msg.setBodyJava(outputQ);
            } catch (IOException ioe) {
                throw new ParseException(ioe);
            } 
        }
        return msg;
    }

    public static VXMLEVMessage createDbgMessage(int seqNbr, BreakpointEv ev) 
        throws ParseException {
        VXMLEVMessage msg = new VXMLEVMessage("VXML-DBG-BREAKPOINT", seqNbr);
        msg.setHeader("uri", ev.getDocumentURI());
        
        String sourceInfo = null;
        try {
        	sourceInfo = ((VXIEventSupportImplDebug)ev.getSource()).getInformation();
            // The element name is the text from a fixed offset up to the next colon after it; a
            // source of another type, a string that is too short or a string with no colon throws,
            // and the exception is rethrown as a ParseException.
            int start = 18;
            int end = sourceInfo.indexOf(':',start);
            sourceInfo = sourceInfo.substring(start,end);
            msg.setHeader("element", sourceInfo);

        } catch (RuntimeException ex) {
        	throw new ParseException(sourceInfo,ex);
        }
        
        ExecutionLocator[] locators = ev.getExecutionStack();
        // Without an execution stack the message carries only the headers.
        if((locators  == null) || (locators.length <= 0)) return msg;
        // Each frame becomes "line,column,uri" in array order, with CRLF between frames; for
        // example, two frames give "12,5,a.vxml\r\n30,1,b.vxml".
        StringBuffer buffer = new StringBuffer();
        buffer.append(locators[0].getLine());
        buffer.append(',').append(locators[0].getColumn());
        buffer.append(',').append(locators[0].getURI());
        for(int i = 1; i < locators.length; i++){
        	buffer.append("\r\n").append(locators[i].getLine());
        	buffer.append(',').append(locators[i].getColumn());
        	buffer.append(',').append(locators[i].getURI());
        }
        msg.setBody(buffer.toString());
        return msg;       
    }

}
