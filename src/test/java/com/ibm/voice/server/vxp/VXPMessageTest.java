/*
 * Builds VXMLEV messages from container events with VXPMessageHelper and checks their headers,
 * start line and body, including how empty or absent input is reported. The last test writes a
 * request to bytes and parses it back with VXPEventFactory, as a host's request would travel.
 */
package com.ibm.voice.server.vxp;

import static org.junit.Assert.*;

import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;
import com.ibm.voice.server.vc.TurnInputEvent;
import com.ibm.voice.server.vc.TurnOutputEvent;
import com.ibm.vxi.vxmlev.BreakpointEv;
import com.ibm.vxi.vxmlev.ExecutionLocator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The toolkit messages that VXPMessageHelper makes and VXPEventFactory reads.
 */
public class VXPMessageTest {

    @Test
    public void errorMessage() {
        // The exception message becomes the cause header, and the third argument becomes
        // additional-info.
        VXMLEVMessage m = VXPMessageHelper.createErrorMessage(8, new IllegalStateException("boom"), "more");
        assertEquals("boom", m.getHeader("cause"));
        assertEquals("more", m.getHeader("additional-info"));
    }

    @Test
    public void turnMessages() throws Exception {
        VXMLEVMessage m = VXPMessageHelper.createTurnMessage(1, new TurnOutputEvent(this,
                Arrays.asList(new String[] { "Hello", "file:/a.wav" })));
        // Output items are joined with CRLF, with no separator after the last one.
        assertEquals("Hello\r\nfile:/a.wav", m.getContent());
        m = VXPMessageHelper.createTurnMessage(2, new TurnOutputEvent(this, new ArrayList()));
        // An empty output queue gives an empty body.
        assertEquals(0, m.getBody().length);

        List grammars = Arrays.asList(new String[] { "g1", "g2" });
        m = VXPMessageHelper.createTurnMessage(3, new TurnInputEvent(this, grammars, null, false));
        // The start line carries the method, the sequence number passed in and the protocol
        // version.
        assertEquals("VXML-TURN-INPUT 3 VXMLEV/1.0", m.getStartLine());
        assertEquals("g1,g2", m.getHeader("grammars"));
        // Null results are reported as noinput.
        assertEquals("noinput", m.getHeader("result"));
        m = VXPMessageHelper.createTurnMessage(4, new TurnInputEvent(this, new ArrayList(), new ArrayList(), false));
        assertEquals("", m.getHeader("grammars"));
        // An empty grammar list gives an empty header, and empty results are reported as nomatch.
        assertEquals("nomatch", m.getHeader("result"));
        List results = new ArrayList(Arrays.asList(new String[] { "yes" }));
        m = VXPMessageHelper.createTurnMessage(5, new TurnInputEvent(this, grammars, results, false));
        // Results that are not accepted are also reported as nomatch.
        assertEquals("nomatch", m.getHeader("result"));
    }

    /** A breakpoint whose source tells no element cannot be reported. */
    @Test(expected = ParseException.class)
    public void breakpointWithoutElement() throws Exception {
        BreakpointEv ev = new BreakpointEv("no debug source", "file:/a.vxml",
                new ExecutionLocator[] { new ExecutionLocator("file:/a.vxml", 3, 5) }) {
            // Stubs for the abstract methods; the test only needs createDbgMessage to reject this
            // source text.
            public String eval(String expr) {
                return null;
            }

            public String[] getPropertyNames(String expr) {
                return null;
            }
        };
        VXPMessageHelper.createDbgMessage(1, ev);
    }

    /** A toolkit request of an unknown method makes no event. */
    @Test
    public void unknownInfoEvent() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Written to bytes so that mkInfoEv parses it the way it parses a host's request.
        new VXMLEVMessage("VXML-DBG-STEP", 1).write(os);
        assertNull(VXPEventFactory.mkInfoEv(os.toByteArray()));
    }
}
