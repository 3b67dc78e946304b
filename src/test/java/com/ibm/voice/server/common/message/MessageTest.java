/*
 * Writes an RTSP message that carries an MRCP body and a bodiless MRCP message to one byte stream,
 * then reads them back in order. This checks header naming, the generated Content-Length, the end
 * of the stream and malformed input.
 */
package com.ibm.voice.server.common.message;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import org.junit.Test;

/**
 * RTSP and MRCP messages written to a stream and read back.
 */
public class MessageTest {

    @Test
    public void writeAndRead() throws Exception {
        Message rtsp = new Message();
        rtsp.setStartLine("ANNOUNCE rtsp://127.0.0.1/media/recognizer RTSP/1.0", false);
        rtsp.setHeader("CSeq", "3");
        rtsp.setHeader("Session", "s1");
        // Header names match without regard to case: this replaces the value set just above and
        // keeps the name "Session" as first written.
        rtsp.setHeader("session", "s2");
        rtsp.setHeader("Content-Type", "application/mrcp");
        // A null value removes the header, so no Content-Type is written or read back.
        rtsp.setHeader("Content-Type", null);
        rtsp.setBody("STOP 4 MRCP/1.0\r\n\r\n".getBytes("UTF-8"));
        Message mrcp = new Message();
        mrcp.setStartLine("MRCP/1.0 4 200 COMPLETE", true);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        rtsp.write(os);
        mrcp.write(os);
        // Content-Length is added on write from the body size: "STOP 4 MRCP/1.0" is 15 bytes, plus
        // the two CRLF pairs, gives 19.
        assertEquals("ANNOUNCE rtsp://127.0.0.1/media/recognizer RTSP/1.0\r\nCSeq: 3\r\nSession: s2\r\n"
                + "Content-Length: 19\r\n\r\nSTOP 4 MRCP/1.0\r\n\r\n", rtsp.toString());

        InputStream is = new ByteArrayInputStream(os.toByteArray());
        Message m = Message.read(is);
        assertEquals(rtsp.getStartLine(), m.getStartLine());
        assertEquals("s2", m.getHeader("SESSION"));
        assertNull(m.getHeader("content-type"));
        assertEquals("STOP 4 MRCP/1.0\r\n\r\n", new String(m.getBody(), "UTF-8"));
        m = Message.read(is);
        assertEquals("MRCP/1.0 4 200 COMPLETE", m.getStartLine());
        // A message with no Content-Length reads back with an empty body, not null.
        assertEquals(0, m.getBody().length);
        // Once both messages are consumed, read returns null at the clean end of the stream.
        assertNull(Message.read(is));
    }

    @Test
    public void badInput() throws Exception {
        try {
            // Bare LF line ends are accepted, but a header line with no colon is a ParseException.
            Message.read(new ByteArrayInputStream("SPEAK 1 MRCP/1.0\nno colon\n\n".getBytes("UTF-8")));
            fail();
        } catch (ParseException expected) {
        }
        try {
            // Content-Length promises 9 body bytes but only 5 follow, so the read hits the end of
            // the stream.
            Message.read(new ByteArrayInputStream("SPEAK 1 MRCP/1.0\ncontent-length: 9\n\nshort".getBytes("UTF-8")));
            fail();
        } catch (EOFException expected) {
        }
    }
}
