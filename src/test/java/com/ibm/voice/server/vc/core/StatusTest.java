/*
 * Replaces the shared MRCP server with a socket on the same port that answers each MRCP request
 * from a script, and checks which result or error the container raises for each status and
 * completion cause. start() stops the TestEnv server, binds the port and serves each connection on
 * a daemon thread. It then makes a container with a recognizer and a listener that keeps the last
 * rejection. define() and recognize() each add one script entry and make a single request, which
 * the serving thread takes from the head of the script. stop() frees the port and restarts the
 * shared server.
 */
package com.ibm.voice.server.vc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.voice.server.TestEnv;
import com.ibm.voice.server.common.message.Message;
import com.ibm.vxi.srvc.GrammarException;
import com.ibm.vxi.srvc.GrammarFormatException;
import com.ibm.vxi.srvc.NoResourceError;
import com.ibm.vxi.srvc.ResourceException;
import com.ibm.vxi.srvc.ServiceStateError;
import com.ibm.vxi.srvc.UnsupportedLanguageError;
import com.ibm.vxi.srvc.asr.GrammarEvent;
import com.ibm.vxi.srvc.asr.GrammarListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How the platform maps the speech server's DEFINE-GRAMMAR and RECOGNIZE statuses and the
 * RECOGNITION-COMPLETE causes, against a server that answers as scripted.
 */
public class StatusTest {
    /**
     * The socket that takes the place of the TestEnv server on port 15554 for this class.
     */
    private static ServerSocket fake;
    /** per request: MRCP status and completion cause, then the cause of a RECOGNITION-COMPLETE */
    private static final LinkedList script = new LinkedList();
    /**
     * One container shared by all tests of the class, created in start() and released in stop().
     */
    private static VContainer vc;
    /**
     * The last event passed to the global rejection listener; recognize tests read its id.
     */
    private static GrammarEvent rejected;

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
        TestEnv.server().stop();
        // a closed listener lets go of its port a little later
        for (int i = 0; fake == null; i++) {
            try {
                fake = new ServerSocket(15554, 5, InetAddress.getByName("127.0.0.1"));
            } catch (BindException be) {
                if (i == 100) throw be;
                Thread.sleep(20);
            }
        }
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        // Each connection gets its own daemon thread so the recognizer's session
                        // and any other run at once and do not keep the JVM alive.
                        final Socket s = fake.accept();
                        Thread c = new Thread() {
                            public void run() {
                                serve(s);
                            }
                        };
                        c.setDaemon(true);
                        c.start();
                    }
                } catch (IOException ioe) {
                    // closed
                }
            }
        };
        t.setDaemon(true);
        t.start();
        vc = new VContainer();
        vc.allocate();
        vc.setCallControlManager(new TestCall());
        vc.createRecognizer(Locale.US);
        // Rejected recognitions, such as a timeout, reach this listener instead of ending
        // waitForInput with an error.
        vc.setGlobalRejectionListener(new GrammarListener() {
            public void speechInput(GrammarEvent ge) {
                rejected = ge;
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        // The container is released before the socket closes so its sessions end on their own.
        vc._reset();
        vc.deallocate();
        fake.close();
        for (int i = 0; ; i++) {
            try {
                // The freed port may still be held briefly, so the shared server's restart is
                // retried like the bind.
                TestEnv.server().start();
                break;
            } catch (BindException be) {
                if (i == 100) throw be;
                Thread.sleep(20);
            }
        }
    }

    static void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Message m = null;
            while ((m = Message.read(in)) != null) {
                // Responses from the client, such as replies to the ANNOUNCE events sent below,
                // need no answer.
                if (m.getStartLine().startsWith("RTSP/")) {
                    continue;
                }
                Message r = new Message();
                Message event = null;
                // Every request gets 200 OK with the same CSeq and a fixed session; any MRCP
                // status rides in the body.
                r.setStartLine("RTSP/1.0 200 OK", true);
                r.setHeader("CSeq", m.getHeader("CSeq"));
                r.setHeader("Session", "1");
                if (m.getStartLine().startsWith("SETUP")) {
                    // SETUP gets a minimal SDP answer, enough for the client to set up its media.
                    r.setBody("c=IN IP4 127.0.0.1\r\nm=audio 9 RTP/AVP 0\r\n".getBytes("US-ASCII"));
                } else if (m.getStartLine().startsWith("ANNOUNCE")) {
                    StringTokenizer st = new StringTokenizer(new String(m.getBody(), "UTF-8"));
                    st.nextToken();
                    // The second token of the MRCP request line is its request id, which the
                    // response and event must echo.
                    String rid = st.nextToken();
                    // Each ANNOUNCE takes the next script entry in order, so a test must queue
                    // exactly one entry per MRCP request it makes.
                    String[] e = (String[]) script.removeFirst();
                    Message mrcp = new Message();
                    mrcp.setStartLine("MRCP/1.0 " + rid + ' ' + e[0], true);
                    // A null cause removes the header, so such responses carry no
                    // Completion-Cause.
                    mrcp.setHeader("Completion-Cause", e[1]);
                    r.setBody(mrcp.toString().getBytes("UTF-8"));
                    // A third script element asks for a RECOGNITION-COMPLETE event with that cause
                    // after the response.
                    if (e.length > 2) {
                        Message mc = new Message();
                        mc.setStartLine("RECOGNITION-COMPLETE " + rid + " COMPLETE MRCP/1.0", false);
                        mc.setHeader("Completion-Cause", e[2]);
                        event = new Message();
                        event.setStartLine("ANNOUNCE rtsp://127.0.0.1:15554/media/recognizer RTSP/1.0", false);
                        event.setHeader("CSeq", "1");
                        event.setBody(mc.toString().getBytes("UTF-8"));
                    }
                }
                // The response is written before the event so the client sees its request answered
                // before the request completes.
                r.write(out);
                if (event != null) {
                    event.write(out);
                }
            }
        } catch (Exception e) {
            // connection closed
        }
    }

    /**
     * The scripted reply becomes the answer to the DEFINE-GRAMMAR for the built-in boolean
     * grammar; the result is null on success, or whatever was thrown.
     */
    private static Throwable define(String status, String cause) {
        script.add(new String[] { status, cause });
        try {
            vc.addGrammar(null, "builtin:grammar/boolean", null, null, Locale.US, 1.0f, null, null, null, 0);
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    private static Throwable recognize(String[] statuses) {
        script.add(statuses);
        // Voice input only, so the turn sends one RECOGNIZE, which uses the one scripted entry.
        vc.vxmlProps.put("inputmodes", "voice");
        try {
            vc.waitForInput();
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    @Test
    public void defineGrammarStatusesMapToGrammarAndStateErrors() {
        assertEquals(null, define("200 COMPLETE", "000 success"));
        // A 403 status with no cause is a state error, not a grammar error.
        assertEquals(ServiceStateError.class, define("403 COMPLETE", null).getClass());
        // For status 407 the completion cause picks the class: 005 is a format error, 009 a
        // resource error, 010 no resource, and 004 a plain grammar error.
        assertEquals(GrammarFormatException.class, define("407 COMPLETE", "005 grammar-compile-failure").getClass());
        assertEquals(ResourceException.class, define("407 COMPLETE", "009 uri-failure").getClass());
        assertEquals(NoResourceError.class, define("407 COMPLETE", "010 language-unsupported").getClass());
        assertEquals(GrammarException.class, define("407 COMPLETE", "004 gram-load-failure").getClass());
        assertEquals(GrammarException.class, define("409 COMPLETE", null).getClass());
        assertEquals(ServiceStateError.class, define("500 COMPLETE", null).getClass());
    }

    @Test
    public void recognizeStatusesAndCompletionCausesMapToResultsAndErrors() {
        // A grammar must be active before a RECOGNIZE is sent, so one successful definition comes
        // first.
        define("200 COMPLETE", "000 success");
        assertEquals(ServiceStateError.class, recognize(new String[] { "402 COMPLETE", null }).getClass());
        assertEquals(UnsupportedLanguageError.class, recognize(new String[] { "408 COMPLETE", null }).getClass());
        assertEquals(ServiceStateError.class, recognize(new String[] { "500 COMPLETE", null }).getClass());

        // A timeout cause ends the turn without an error and goes to the rejection listener: 003
        // gives event id 4, and 002 gives id 3.
        assertEquals(null, recognize(new String[] { "200 IN-PROGRESS", null, "003 recognition-timeout" }));
        assertEquals(4, rejected.getId());
        assertEquals(null, recognize(new String[] { "200 IN-PROGRESS", null, "002 no-input-timeout" }));
        assertEquals(3, rejected.getId());
        Throwable t = recognize(new String[] { "200 IN-PROGRESS", null, "006 error" });
        assertEquals(NoResourceError.class, t.getClass());
        // The message joins the server label, the cause code and the cause text with colons: "006
        // error" gives "MRCP Server:006:error".
        assertEquals("MRCP Server:006:error", t.getMessage());
        assertEquals(UnsupportedLanguageError.class,
                recognize(new String[] { "200 IN-PROGRESS", null, "010 language-unsupported" }).getClass());
    }
}
