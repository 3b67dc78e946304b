/*
 * Integration tests that drive the VXP manager through a session's life: setupSession, prepare or
 * run, events passed in through handleEvent, then teardownSession. One VXP instance is shared by
 * the tests of the class, and the Host listener records each callback with its argument so a test
 * can block in await until a named one arrives. Documents are written to temp files or passed as
 * streams, and recognition results come from the test server's script. Some tests read private
 * VXPRuntime fields by reflection or borrow runtimes from the manager's pool, and toolkit requests
 * are built as serialised VXMLEV messages.
 */
package com.ibm.voice.server.vxp;

import static org.junit.Assert.*;

import com.ibm.voice.server.TestEnv;
import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;
import com.ibm.voice.server.common.pool.ObjectPoolManager;
import com.ibm.voice.server.vc.VContainerI;
import com.ibm.vxi.intp.CatchEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What VXP does as a host runs it, with a Host listener in the host's place.
 */
public class VXPTest {

    /** The caller's media sink: prompts and beeps go there. */
    static DatagramSocket phone;
    /**
     * Replaced by initDestroy after it reinitialises the manager, so tests must read it afresh.
     */
    static VXP vxp;

    /**
     * 600 characters to speak, so the field is still in its prompt when cancel or hangup arrives.
     */
    static final String LONG_PROMPT = "<prompt>" + "la ".repeat(200) + "</prompt>";
    /**
     * The tags give the values ("yes" or "no") that the tests read back from the field.
     */
    static final String YESNO = "<grammar version=\"1.0\" root=\"r\" xmlns=\"http://www.w3.org/2001/06/grammar\">"
            + "<rule id=\"r\"><one-of><item>yes<tag>yes</tag></item><item>no<tag>no</tag></item></one-of></rule></grammar>";

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
        // Bound to any free port; only its port number is used, as the media output address of
        // each session.
        phone = new DatagramSocket();
        VXPManager.init();
        vxp = VXPManager.getVXP();
    }

    @AfterClass
    public static void stop() {
        VXPManager.destroy();
        phone.close();
    }

    /** The host's side: records the callbacks in order. */
    static class Host implements VXPListener {
        /**
         * Guarded by this object's monitor, the same one that await waits on.
         */
        final List events = new ArrayList(); // {name, argument}

        synchronized void got(String name, Object arg) {
            events.add(new Object[] { name, arg });
            // Wakes every waiting await so it rescans the list.
            notifyAll();
        }

        /** The argument of the n-th callback of that name, waiting at most 20 s for it. */
        synchronized Object await(String name, int n) throws InterruptedException {
            // The deadline is fixed once, so repeated wakeups cannot stretch the 20 s limit.
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                int seen = 0;
                for (int i = 0; i < events.size(); i++) {
                    Object[] ev = (Object[])events.get(i);
                    // n counts from 1: await("error", 2) returns the argument of the second error.
                    if (ev[0].equals(name) && ++seen == n) {
                        return ev[1];
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // fail throws, so wait is never called with zero or a negative time.
                    fail("no " + name + " in " + names());
                }
                // wait releases the monitor so that got can append, and any wakeup just leads to a
                // rescan.
                wait(left);
            }
        }

        Object await(String name) throws InterruptedException {
            return await(name, 1);
        }

        synchronized List names() {
            List l = new ArrayList();
            for (int i = 0; i < events.size(); i++) {
                l.add(((Object[])events.get(i))[0]);
            }
            return l;
        }

        public void vxmlPrepared() { got("prepared", null); }
        public void vxmlRunning() { got("running", null); }
        public void vxmlStopped(Map answers) { got("stopped", answers); }
        /**
         * Code and cause are kept as a pair; the additional info is dropped.
         */
        public void vxmlError(String code, Throwable cause, String addInfo) { got("error", new Object[] { code, cause }); }
        public void disconnect(Map param) { got("disconnect", param); }
        public void transfer(String dest, int type, long t, long max, String info) { got("transfer", dest); }
        public void setMediaInputURI(URI uri) { got("media", uri); }
        /**
         * Messages are recorded under their method, and a message without one is recorded as
         * "response".
         */
        public void info(VXMLEVMessage msg) { got(msg.getMethod() == null ? "response" : msg.getMethod(), msg); }
    }

    static VSession session(String callID, String toolkit) {
        HashMap props = new HashMap();
        props.put("mediaOutputUri", URI.create("rtp://127.0.0.1:" + phone.getLocalPort() + "?codec=0&dtmf=101"));
        if (toolkit != null) {
            // With ibm-toolkit set, the host also receives VXML-* messages through info; the tests
            // use "on" and, with debug mode, "debug".
            props.put("ibm-toolkit", toolkit);
        }
        return new VSession(callID, props, new HashMap());
    }

    static String vxml(String forms) {
        return "<?xml version=\"1.0\"?>\n<vxml version=\"2.1\" xmlns=\"http://www.w3.org/2001/vxml\" xml:lang=\"en-US\">\n"
                + forms + "\n</vxml>\n";
    }

    static DocumentInfo doc(String forms) throws Exception {
        File f = File.createTempFile("vxp", ".vxml");
        f.deleteOnExit();
        FileOutputStream os = new FileOutputStream(f);
        os.write(vxml(forms).getBytes("UTF-8"));
        os.close();
        // The file URI, content type and fetch method; the temp file is deleted when the JVM
        // exits.
        return new DocumentInfo(f.toURI().toString(), "application/voicexml+xml", VContainerI.METHOD_GET);
    }

    /** Sets up a session for the host and runs the document. */
    static VSession run(String callID, String toolkit, Host host, DocumentInfo doc) throws Exception {
        VSession s = session(callID, toolkit);
        vxp.setupSession(s, host);
        vxp.run(s, doc);
        return s;
    }

    static Object field(Object o, String name) throws Exception {
        // The field is looked up on VXPRuntime, so o must be a VXPRuntime.
        Field f = VXPRuntime.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static ObjectPoolManager pool() {
        return ObjectPoolManager.getPoolManager("VXPManager");
    }

    @Test
    public void initDestroy() throws Exception {
        // Destroys first so that getVXP can be checked in the uninitialised state.
        VXPManager.destroy();
        try {
            VXPManager.getVXP();
            fail("VXP before init");
        } catch (NotInitializedError expected) {
        }
        VXPManager.init();
        assertNotNull("config read", new Config().getPropertyDescriptor().getProperty("com.ibm.vxi.srvc.tts.mgr"));
        // Borrowed and returned so the pool holds a runtime for destroy to discard.
        VXPRuntime r = (VXPRuntime)pool().getObject(VXPRuntime.class);
        pool().returnObject(r);
        VXPManager.destroy();
        assertNull("discarded runtime keeps its container", field(r, "vcont"));
        VXPManager.init();
        // Re-initialises and refreshes the shared vxp so the later tests use the live instance.
        vxp = VXPManager.getVXP();
    }

    @Test
    public void runDialog() throws Exception {
        Host h = new Host();
        VSession s = run("run", null, h, doc("<form><var name=\"a\" expr=\"'hi'\"/><block><exit namelist=\"a\"/></block></form>"));
        assertEquals("hi", ((Map)h.await("stopped")).get("a"));
        // running must be the very first callback.
        assertEquals(0, h.names().indexOf("running"));
        vxp.teardownSession(s);
        // After teardown, a runtime taken from the pool must hold a stopped container.
        VXPRuntime r = (VXPRuntime)pool().getObject(VXPRuntime.class);
        assertTrue("used runtime back in its pool", ((VContainerI)field(r, "vcont")).testState(VContainerI.STOPPED));
        pool().returnObject(r);

        Host t = new Host();
        s = run("runToolkit", "on", t, doc("<form><block><exit/></block></form>"));
        // In toolkit mode the run is reported through VXML-RUNNING and VXML-STOPPED messages.
        t.await("VXML-RUNNING");
        t.await("VXML-STOPPED");
        vxp.teardownSession(s);
    }

    @Test
    public void prepareThenRun() throws Exception {
        Host h = new Host();
        VSession s = session("prepare", null);
        vxp.setupSession(s, h);
        try {
            // With nothing prepared, a run with no document is refused.
            vxp.run(s, null);
            fail("run without a document");
        } catch (VXPException expected) {
        }
        vxp.prepare(s, doc("<form><var name=\"a\" expr=\"3\"/><block><exit namelist=\"a\"/></block></form>"));
        h.await("prepared");
        // Once prepared, a null document runs the prepared one.
        vxp.run(s, null);
        assertEquals("3", ((Map)h.await("stopped")).get("a"));
        vxp.teardownSession(s);
    }

    @Test
    public void runStream() throws Exception {
        Host h = new Host();
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/voicexml+xml");
        HashMap cookies = new HashMap();
        cookies.put("user", "ann");
        // The base URI for a document that arrives as a stream.
        String base = new File("target").toURI().toString();
        // The cookie user becomes a variable the document can exit with, so the stopped answers
        // hold its value.
        DocumentInfo d = new DocumentInfo(base, new ByteArrayInputStream(
                vxml("<form><block><exit namelist=\"user\"/></block></form>").getBytes("UTF-8")), headers, cookies);
        VSession s = run("stream", null, h, d);
        assertEquals("ann", ((Map)h.await("stopped")).get("user"));
        vxp.teardownSession(s);
    }

    @Test
    public void cancel() throws Exception {
        // No scripted recognition result, so the dialog stays in the field while its long prompt
        // plays.
        TestEnv.server().setScript(new String[0]);
        Host h = new Host();
        VSession s = run("cancel", null, h, doc("<form><field name=\"f\">" + LONG_PROMPT + YESNO + "</field></form>"));
        h.await("running");
        long t0 = System.currentTimeMillis();
        vxp.cancel(s);
        h.await("stopped");
        // Ending within 5 s shows the cancel cut the dialog short during its prompt.
        assertTrue("dialog ended before its prompt", System.currentTimeMillis() - t0 < 5000);
        // A cancel is not reported as an error.
        assertFalse(h.names().contains("error"));
        vxp.teardownSession(s);
    }

    @Test
    public void dialogErrors() throws Exception {
        Host h = new Host();
        VSession s = session("errors", null);
        vxp.setupSession(s, h);
        // A document that cannot be fetched fails prepare with the code notprepared.
        vxp.prepare(s, new DocumentInfo(new File("target/nosuch.vxml").toURI().toString(), null, VContainerI.METHOD_GET));
        assertEquals("notprepared", ((Object[])h.await("error"))[0]);
        // Malformed markup fails at run with notstarted, the session's second error, and a stopped
        // callback still follows.
        vxp.run(s, doc("<form><block>"));
        assertEquals("notstarted", ((Object[])h.await("error", 2))[0]);
        h.await("stopped");
        // A script error at run time: the cause chain ends in a CatchEvent whose thrown event name
        // starts with "error.".
        vxp.run(s, doc("<form><var name=\"x\"/><block><assign name=\"x\" expr=\"nosuch.y\"/></block></form>"));
        Throwable cause = (Throwable)((Object[])h.await("error", 3))[1];
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(((CatchEvent)cause).getThrown().startsWith("error."));
        h.await("stopped", 2);
        vxp.teardownSession(s);
        try {
            // A session that was never set up is refused with VXPStateException.
            vxp.run(session("errors-unknown", null), doc("<form/>"));
            fail("run of an unknown call");
        } catch (VXPStateException expected) {
        }
    }

    @Test
    public void hangup() throws Exception {
        TestEnv.server().setScript(new String[0]);
        DocumentInfo field = doc("<form><field name=\"f\">" + LONG_PROMPT + YESNO + "</field></form>");
        Host h = new Host();
        VSession s = run("hangup", null, h, field);
        h.await("running");
        // Lets the dialog get into its prompt before the hangup arrives.
        Thread.sleep(300);
        long t0 = System.currentTimeMillis();
        vxp.handleEvent(s, VXPEventFactory.mkDisconnectHangupEv());
        h.await("stopped");
        assertTrue("dialog ended before its prompt", System.currentTimeMillis() - t0 < 5000);
        // A caller hangup must not be echoed back to the host as a disconnect.
        assertFalse("no disconnect after a hangup", h.names().contains("disconnect"));
        vxp.teardownSession(s);
        // a hangup while the document still loads
        h = new Host();
        // Same document, but the hangup follows run at once, without waiting for running.
        s = run("hangup-load", null, h, field);
        vxp.handleEvent(s, VXPEventFactory.mkDisconnectHangupEv());
        h.await("stopped");
        // Only running and stopped are reported, with no error for the cut-off load.
        assertEquals("[running, stopped]", h.names().toString());
        vxp.teardownSession(s);
    }

    @Test
    public void callControl() throws Exception {
        // The scripted recognizer answers the field with yes.
        TestEnv.server().setScript(new String[] { "speech:yes" });
        Host h = new Host();
        VSession s = run("callControl", null, h, doc("<form><field name=\"f\"><prompt>yes or no</prompt>" + YESNO
                + "</field><block><disconnect namelist=\"f\"/></block></form>"));
        // The disconnect namelist carries the field's value.
        assertEquals("yes", ((Map)h.await("disconnect")).get("f"));
        // The container reported a media input URI to the host.
        assertNotNull(h.await("media"));
        h.await("stopped");
        // the dialog disconnected: the container does not again
        assertEquals(h.names().indexOf("disconnect"), h.names().lastIndexOf("disconnect"));
        vxp.teardownSession(s);

        Host x = new Host();
        s = run("transfer", null, x, doc("<form><transfer name=\"t\" dest=\"tel:+15551234\"/></form>"));
        // In this document the transfer ends in an error, and the host's transfer callback is
        // never called.
        x.await("error");
        x.await("stopped");
        assertFalse(x.names().contains("transfer"));
        vxp.teardownSession(s);

        // A runtime taken straight from the pool and driven without a session.
        final VXPRuntime r = (VXPRuntime)pool().getObject(VXPRuntime.class);
        r.setListener(x);
        Thread t = new Thread() {
            public void run() {
                // Type 53, the case the assertion below calls a bridge transfer, keeps the calling
                // thread waiting until the transfer completes.
                r.transfer("tel:+15551234", 53, 1000, 0, null);
            }
        };
        t.start();
        x.await("transfer");
        // After 200 ms the thread must still be waiting.
        t.join(200);
        assertTrue("bridge transfer waits", t.isAlive());
        // The transfer-complete event releases the waiting transfer.
        r.handleEvent(VXPEventFactory.mkTransferCompleteEv("done"));
        t.join(2000);
        assertFalse(t.isAlive());
        r.transfer("tel:+15551234", 52, 1000, 0, null); // blind: returns at once
        // With the listener cleared, the next bridge transfer must not wait.
        r.setListener(null);
        t = new Thread() {
            public void run() {
                r.transfer("tel:+15551234", 53, 1000, 0, null);
            }
        };
        t.start();
        t.join(2000);
        assertFalse("no listener: no transfer to wait for", t.isAlive());
        // Returned so later tests find the runtime in the pool.
        pool().returnObject(r);
    }

    @Test
    public void toolkitDebug() throws Exception {
        Config cfg = new Config();
        // The feature is shared by later tests, so the finally below turns it off again.
        cfg.getFeatureDescriptor().setFeature("com.ibm.vxi.intp.debugmode", Boolean.TRUE);
        try {
            Host h = new Host();
            String forms = "<form><var name=\"n\" expr=\"41\"/>\n<block><assign name=\"n\" expr=\"n+1\"/><log>n=<value expr=\"n\"/></log></block>\n"
                    + "<block><exit namelist=\"n\"/></block></form>";
            VSession s = run("debug", "debug", h, doc(forms));
            VXMLEVMessage loaded = (VXMLEVMessage)h.await("VXML-DOC-LOADED");
            // The doc-loaded message lists breakpoints and points to a copy whose text must match
            // the document as written.
            assertNotNull(loaded.getHeader("breakpoints"));
            assertEquals(vxml(forms), new String(Files.readAllBytes(new File(
                    URI.create(loaded.getHeader("content-location"))).toPath()), "UTF-8"));
            VXMLEVMessage bp = (VXMLEVMessage)h.await("VXML-DBG-BREAKPOINT");
            // Execution halts at the first block.
            assertEquals("block", bp.getHeader("element"));
            Thread.sleep(300);
            // The log in that block has not run, which shows the dialog is paused.
            assertFalse("paused", h.names().contains("VXML-LOG"));
            // Evaluated at the pause, before the assign runs, so n is still 41.
            send(s, "VXML-DBG-EVALUATE", 1, "n");
            assertEquals("41", ((VXMLEVMessage)h.await("response")).getContent());
            send(s, "VXML-DBG-GET-PROPERTY-NAMES", 2, "");
            // With no expression, the names of the current scope include n.
            assertTrue(Arrays.asList(((VXMLEVMessage)h.await("response", 2)).getHeader("result").split(",")).contains("n"));
            send(s, "VXML-DBG-GET-PROPERTY-NAMES", 3, "({})");
            // An empty object has no property names, which gives an empty result header.
            assertEquals("", ((VXMLEVMessage)h.await("response", 3)).getHeader("result"));
            send(s, "VXML-DBG-RESUME", 4, null);
            // After the resume, the dialog halts again at the second block.
            h.await("VXML-DBG-BREAKPOINT", 2);
            send(s, "VXML-DBG-RESUME", 5, null);
            // The assign ran after the first resume: 41 + 1 = 42.
            assertEquals("42", ((Map)h.await("stopped")).get("n"));
            assertTrue(h.names().containsAll(Arrays.asList(new String[] { "VXML-RUNNING", "VXML-LOG",
                    "VXML-DOC-UNLOADED", "VXML-STOPPED" })));
            vxp.teardownSession(s);
        } finally {
            // Reset even on failure, since the descriptor is shared.
            cfg.getFeatureDescriptor().setFeature("com.ibm.vxi.intp.debugmode", Boolean.FALSE);
        }
        TestEnv.server().setScript(new String[] { "speech:yes" });
        Host t = new Host();
        // The field hears yes, then the block's assign fails at run time.
        VSession s = run("toolkitInfo", "on", t, doc("<form><field name=\"f\"><prompt>yes or no</prompt>" + YESNO
                + "</field><block><assign name=\"f\" expr=\"nosuch.y\"/></block></form>"));
        t.await("stopped");
        // The toolkit messages carry the prompt text, the match result and the failed event's name
        // as cause.
        assertEquals("yes or no", ((VXMLEVMessage)t.await("VXML-TURN-OUTPUT")).getContent());
        assertEquals("match", ((VXMLEVMessage)t.await("VXML-TURN-INPUT")).getHeader("result"));
        assertTrue(((VXMLEVMessage)t.await("VXML-ERROR")).getHeader("cause").startsWith("error."));
        vxp.teardownSession(s);
    }

    /** A toolkit request as the host passes it: as bytes through mkInfoEv and handleEvent. */
    static void send(VSession s, String method, int seq, String body) throws Exception {
        // Serialised and then parsed by mkInfoEv, so the request takes the same path as one from a
        // host.
        VXMLEVMessage m = new VXMLEVMessage(method, seq);
        if (body != null) {
            m.setBody(body);
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        m.write(os);
        vxp.handleEvent(s, VXPEventFactory.mkInfoEv(os.toByteArray()));
    }

    @Test
    public void monitoring() throws Exception {
        ObjectName name = new ObjectName("voice:type=VXP");
        VSession s = session("monitor", null);
        vxp.setupSession(s, new Host());
        // The ActiveCallIDs attribute of the voice:type=VXP MBean holds the call id of each
        // session that has been set up.
        String[] ids = (String[])ManagementFactory.getPlatformMBeanServer().getAttribute(name, "ActiveCallIDs");
        assertTrue(Arrays.asList(ids).contains("monitor"));
        vxp.teardownSession(s);
        ids = (String[])ManagementFactory.getPlatformMBeanServer().getAttribute(name, "ActiveCallIDs");
        // Teardown removes the call id again.
        assertFalse(Arrays.asList(ids).contains("monitor"));
    }

    /** A busy runtime refuses prepare and run. */
    @Test
    public void refusalsWhileBusy() throws Exception {
        // Same long prompted field as in cancel, so the runtime is still busy when prepare and run
        // are tried.
        TestEnv.server().setScript(new String[0]);
        Host h = new Host();
        DocumentInfo d = doc("<form><field name=\"f\">" + LONG_PROMPT + YESNO + "</field></form>");
        VSession s = run("busy", null, h, d);
        h.await("running");
        try {
            vxp.prepare(s, d);
            fail("prepare while running");
        } catch (VXPException expected) {
        }
        try {
            vxp.run(s, d);
            fail("run while running");
        } catch (VXPException expected) {
        }
        vxp.teardownSession(s);
    }
}
