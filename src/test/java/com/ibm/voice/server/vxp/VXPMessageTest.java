package com.ibm.voice.server.vxp;

import static org.junit.Assert.*;

import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;
import com.ibm.voice.server.vc.TurnInputEvent;
import com.ibm.voice.server.vc.TurnOutputEvent;
import com.ibm.voice.server.vc.VContainerException;
import com.ibm.vxi.intp.CatchEvent;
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
        VXMLEVMessage m = VXPMessageHelper.createErrorMessage(7, new VContainerException("load",
                new CatchEvent("error.badfetch", "no such file")), "ignored");
        assertEquals("VXML-ERROR 7 VXMLEV/1.0", m.getStartLine());
        assertEquals("error.badfetch", m.getHeader("cause"));
        assertEquals("no such file", m.getHeader("additional-info"));
        m = VXPMessageHelper.createErrorMessage(8, new IllegalStateException("boom"), "more");
        assertEquals("boom", m.getHeader("cause"));
        assertEquals("more", m.getHeader("additional-info"));
    }

    @Test
    public void turnMessages() throws Exception {
        VXMLEVMessage m = VXPMessageHelper.createTurnMessage(1, new TurnOutputEvent(this,
                Arrays.asList(new String[] { "Hello", "file:/a.wav" })));
        assertEquals("Hello\r\nfile:/a.wav", m.getContent());
        m = VXPMessageHelper.createTurnMessage(2, new TurnOutputEvent(this, new ArrayList()));
        assertEquals(0, m.getBody().length);

        List grammars = Arrays.asList(new String[] { "g1", "g2" });
        m = VXPMessageHelper.createTurnMessage(3, new TurnInputEvent(this, grammars, null, false));
        assertEquals("VXML-TURN-INPUT 3 VXMLEV/1.0", m.getStartLine());
        assertEquals("g1,g2", m.getHeader("grammars"));
        assertEquals("noinput", m.getHeader("result"));
        m = VXPMessageHelper.createTurnMessage(4, new TurnInputEvent(this, new ArrayList(), new ArrayList(), false));
        assertEquals("", m.getHeader("grammars"));
        assertEquals("nomatch", m.getHeader("result"));
        List results = new ArrayList(Arrays.asList(new String[] { "yes" }));
        m = VXPMessageHelper.createTurnMessage(5, new TurnInputEvent(this, grammars, results, false));
        assertEquals("nomatch", m.getHeader("result"));
        m = VXPMessageHelper.createTurnMessage(6, new TurnInputEvent(this, grammars, results, true));
        assertEquals("match", m.getHeader("result"));
        assertEquals(results, m.getContent());
    }

    /** A breakpoint whose source tells no element cannot be reported. */
    @Test(expected = ParseException.class)
    public void breakpointWithoutElement() throws Exception {
        BreakpointEv ev = new BreakpointEv("no debug source", "file:/a.vxml",
                new ExecutionLocator[] { new ExecutionLocator("file:/a.vxml", 3, 5) }) {
            public String eval(String expr) {
                return null;
            }

            public String[] getPropertyNames(String expr) {
                return null;
            }
        };
        VXPMessageHelper.createDbgMessage(1, ev);
    }

    @Test
    public void infoEvents() throws Exception {
        String[] methods = { "VXML-DBG-RESUME", "VXML-DBG-GET-PROPERTY-NAMES", "VXML-DBG-EVALUATE" };
        for (int i = 0; i < methods.length; i++) {
            VXPEvent ev = VXPEventFactory.mkInfoEv(bytes(methods[i]));
            assertEquals(VXPEvent.INFO_DBG_RESUME + i, ev.type);
            assertEquals(methods[i], ((VXMLEVMessage)ev.getSource()).getMethod());
        }
        assertNull(VXPEventFactory.mkInfoEv(bytes("VXML-DBG-STEP")));
    }

    static byte[] bytes(String method) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new VXMLEVMessage(method, 1).write(os);
        return os.toByteArray();
    }
}
