/*
 * Builds toolkit messages, from bytes and from a method and id, and checks the parsed method and
 * content, the response line and body round-trips. copy() writes a message and parses the bytes
 * into a fresh one, so each check covers both write and parse.
 */
package com.ibm.voice.server.common.message.vxmlev;

import static org.junit.Assert.*;

import com.ibm.voice.server.common.message.ParseException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Toolkit messages parsed from bytes, answered, and carrying text or Java bodies.
 */
public class VXMLEVMessageTest {

    @Test
    public void parseAndRespond() throws Exception {
        VXMLEVMessage request = new VXMLEVMessage();
        // The method is the first token of the start line, and the Content-Length of 3 bounds the
        // body to "x+1".
        request.parse("VXML-DBG-EVALUATE 7 VXMLEV/1.0\r\ncontent-length: 3\r\n\r\nx+1".getBytes("UTF-8"));
        assertEquals("VXML-DBG-EVALUATE", request.getMethod());
        assertEquals("x+1", request.getContent());

        // The response reuses the request's id, 7, with the protocol token first and the given
        // status after it, so it has no method.
        VXMLEVMessage response = request.createResponse("200 OK");
        assertEquals("VXMLEV/1.0 7 200 OK", response.getStartLine());
        assertNull(response.getMethod());
    }

    @Test
    public void javaAndTextBodies() throws Exception {
        List list = Arrays.asList(new String[] { "a", "b" });
        VXMLEVMessage m = new VXMLEVMessage("VXML-TURN-INPUT", 2);
        // A Java object body survives write and parse as an equal list.
        m.setBodyJava(list);
        assertEquals(list, copy(m).getContent());
        // A non-ASCII text body round-trips unchanged.
        m.setBody("caf\u00e9");
        assertEquals("caf\u00e9", copy(m).getContent());
    }

    @Test(expected = ParseException.class)
    public void parseEmpty() throws Exception {
        // An empty byte array has no start line and is refused.
        new VXMLEVMessage().parse(new byte[0]);
    }

    private static VXMLEVMessage copy(VXMLEVMessage m) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        m.write(os);
        VXMLEVMessage c = new VXMLEVMessage();
        c.parse(os.toByteArray());
        return c;
    }
}
