/*
 * Stands in for the host side of one call in container tests: it is both the call control manager
 * and the event listener of a voice container that run builds, allocates, runs and deallocates for
 * each document. Container callbacks are appended as "kind:text" strings to the shared events
 * list, which of() later filters by kind. From construction on, a daemon thread reads the local
 * UDP phone socket and adds each packet's size less the 12-byte RTP header to received. Because
 * run closes the phone at its end, one instance carries one call.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.voice.server.TestEnv;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.vc.CallControlManager;
import com.ibm.voice.server.vc.ContainerStateEvent;
import com.ibm.voice.server.vc.LogEvent;
import com.ibm.voice.server.vc.TurnInputEvent;
import com.ibm.voice.server.vc.TurnOutputEvent;
import com.ibm.voice.server.vc.VContainerEventListener;
import com.ibm.voice.server.vc.VContainerI;
import com.ibm.vxi.intp.FeatureDescriptor;
import com.ibm.vxi.intp.PropertyDescriptor;
import com.ibm.vxi.vxmlev.BreakpointEv;
import com.ibm.vxi.vxmlev.DocumentEv;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A call as a host runs it on a container: the call control manager, the container listener and
 * the caller's phone (a UDP socket that counts the RTP payload bytes it gets and, on a media
 * re-invite, sends its packets to the new address once).
 */
class TestCall implements CallControlManager, VContainerEventListener {
    /**
     * Bound to an ephemeral loopback port, and that port is what getMediaOutputURI advertises.
     */
    final DatagramSocket phone;
    /**
     * Synchronized because container threads append while the test thread reads.
     */
    final List events = Collections.synchronizedList(new ArrayList());
    /**
     * Written only by the receiver thread; volatile so the test thread sees the latest total.
     */
    volatile int received;
    /**
     * Consumed by the next setMediaInputURI call, which clears it.
     */
    volatile byte[][] toSend;
    /**
     * Copied into the container properties at each run, so tests must fill it before calling run.
     */
    final HashMap vars = new HashMap();
    volatile VContainerI vc;

    TestCall() throws IOException {
        TestEnv.start();
        phone = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            public void run() {
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                try {
                    // Loops until closing the socket makes receive throw, which ends the thread.
                    while (true) {
                        phone.receive(p);
                        // Drops the fixed RTP header, e.g. a 172-byte packet adds 160 bytes to the
                        // total.
                        received += p.getLength() - 12;
                    }
                } catch (IOException ioe) {
                    // closed
                }
            }
        };
        // A daemon thread blocked in receive cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Runs the test document doc with the MRCP server script; returns the exit values. */
    Map run(String doc, String[] script) throws Exception {
        // A null focus makes run skip setFocus.
        return run(doc, script, null);
    }

    Map run(String doc, String[] script, String focus) throws Exception {
        Properties vxi = ConfigFactory.getConfigComponent("WVX_CONFIG").getList("com.ibm.vxi.*");
        HashMap props = new HashMap(vars);
        // The nanoTime suffix gives each run its own session id.
        props.put(VContainerI.CC_SESSION_ID, "call" + System.nanoTime());
        // The script is set before the container exists, so the server already has it when the
        // dialog starts.
        TestEnv.server().setScript(script);
        vc = VContainerI.createVoiceContainer();
        vc.setFeatureDescriptor(FeatureDescriptor.make(vxi));
        vc.setPropertyDescriptor(PropertyDescriptor.make(vxi));
        vc.addEventListener(this);
        vc.allocate();
        vc.setContainerProperties(props);
        vc.setCallControlManager(this);
        try {
            // The document is resolved from the classpath root, and a missing resource makes
            // getResource return null, so toString throws NullPointerException.
            vc.dialogInit(getClass().getResource("/" + doc).toString(), null, null, VContainerI.METHOD_GET);
            if (focus != null) {
                vc.setFocus(focus);
            }
            // Blocks until the dialog ends and returns its exit values.
            return vc.dialogRun();
        } finally {
            // Runs even when the dialog throws, and closing the phone also ends the receiver
            // thread.
            vc.deallocate();
            phone.close();
        }
    }

    /** The events of type kind, e.g. "output", as their texts. */
    List of(String kind) {
        ArrayList l = new ArrayList();
        // A synchronized list must be locked by hand while iterating, or a concurrent add from a
        // container thread could break the loop.
        synchronized (events) {
            for (int i = 0; i < events.size(); i++) {
                String e = (String) events.get(i);
                // The colon is part of the match, so "output" takes "output:[Hello]" as "[Hello]"
                // but no other kind that only starts with "output".
                if (e.startsWith(kind + ':')) {
                    l.add(e.substring(kind.length() + 1));
                }
            }
        }
        return l;
    }

    /** An RTP packet: payload type, sequence number, timestamp and payload. */
    static byte[] rtp(int pt, int seq, int ts, byte[] payload) {
        byte[] p = new byte[12 + payload.length];
        // Version 2 with the padding, extension, CSRC count and marker all zero.
        p[0] = (byte) 0x80;
        p[1] = (byte) pt;
        // Big-endian in bytes 2 and 3; only the low 16 bits of seq survive.
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        // Big-endian in bytes 4 to 7, while bytes 8 to 11 (the SSRC) stay zero.
        p[4] = (byte) (ts >> 24);
        p[5] = (byte) (ts >> 16);
        p[6] = (byte) (ts >> 8);
        p[7] = (byte) ts;
        System.arraycopy(payload, 0, p, 12, payload.length);
        return p;
    }

    public void setMediaInputURI(URI uri) {
        events.add("media:" + uri);
        // Taken and cleared before sending, so the packets go out once even if the media URI
        // changes again.
        byte[][] packets = toSend;
        toSend = null;
        for (int i = 0; (packets != null) && (i < packets.length); i++) {
            try {
                // Only the URI's port is used; the packets always go to loopback.
                phone.send(new DatagramPacket(packets[i], packets[i].length, InetAddress.getByName("127.0.0.1"),
                        uri.getPort()));
            } catch (IOException ioe) {
                // Wrapped because this method declares no checked exceptions.
                throw new IllegalStateException(ioe);
            }
        }
    }

    public URI getMediaOutputURI() {
        return URI.create("rtp://127.0.0.1:" + phone.getLocalPort() + "?codec=0&dtmf=101&cn=13");
    }

    public void transfer(String destination, int transferType, long connectTimeoutMs, long maxTimeoutMs,
            String headers) {
        // Only the destination is recorded; the type, timeouts and headers are dropped.
        events.add("transfer:" + destination);
    }

    public void disconnect(HashMap headers) {
        events.add("disconnect:" + headers);
    }

    public void setHangupListener(HangupListener listener) {
    }

    public void containerError(ContainerStateEvent cse) {
        events.add("error:" + cse.getThrowable());
    }

    public void browserStarted() {
    }

    public void browserStopped() {
    }

    public void containerAllocated(ContainerStateEvent cse) {
    }

    public void containerDeallocated(ContainerStateEvent cse) {
    }

    public void containerProcessing(ContainerStateEvent cse) {
    }

    public void containerStopped(ContainerStateEvent cse) {
    }

    public void documentLoaded(DocumentEv event) {
    }

    public void documentUnloaded(DocumentEv event) {
    }

    public void output(TurnOutputEvent oe) {
        events.add("output:" + oe.getOutputQ());
    }

    public void input(TurnInputEvent ie) {
        // Grammars, results and the accepted flag are concatenated with no separator.
        events.add("input:" + ie.getGrammars() + ie.getResults() + ie.isAccepted());
    }

    public void log(LogEvent le) {
        events.add("log:" + le.getLogMessage());
    }

    public void breakpoint(BreakpointEv ev) {
    }
}
