package com.ibm.voice.server.vc.core;

import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.vc.media.Media;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * The MRCP (version 1, over RTSP) client of one locale: one TCP connection per resource, 0 the
 * synthesizer at Settings mrcpuri.tts and 1 the recognizer at mrcpuri.asr. Requests go as RTSP
 * ANNOUNCE and their replies carry the MRCP response. Server events arrive as ANNOUNCE too; they
 * are answered at once and handed to the context's handleEvent on a dispatch thread of their own,
 * never on the thread that reads the replies.
 */
final class Session {

    Session(MRCPContext context) {
        this.context = context;
        mrcpURI[0] = URI.create(Settings.get("com.ibm.voice.server.vc.mrcpuri.tts"));
        mrcpURI[1] = URI.create(Settings.get("com.ibm.voice.server.vc.mrcpuri.asr"));
        rspcomp = Settings.getAsLongDurationValue("com.ibm.voice.server.vc.rspcomp");
    }

    /**
     * Sets up the synthesizer; host and port are where its speech goes.
     */
    Message setupSynthesizer(String host, int port, int codec) throws SessionException, IOException {
        return setup(0, host, port, codec);
    }

    /**
     * Sets up the recognizer; host and port are the caller's media address. The server's media
     * address in the reply becomes getRecoMediaSinkURI().
     */
    Message setupRecognizer(String host, int port, int codec) throws SessionException, IOException {
        return setup(1, host, port, codec);
    }

    /**
     * Sends an MRCP request to the resource and returns the MRCP response.
     */
    Message send(int resource, Message request) throws SessionException, ParseException {
        String methodName = "send";
        Connection c = connections[resource];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        Message response = null;
        MRCPContext.TRACER.entry(context.sid, className, methodName, request);

        if (c == null) {
            throw new SessionException("MRCP resource not set up:" + resource);
        }

        try {
            request.write(baos);
            response = Message.read(new ByteArrayInputStream(
                    c.request("ANNOUNCE", "application/mrcp", baos.toByteArray()).getBody()));
        } catch (IOException ioe) {
            throw new ParseException(ioe);
        }

        MRCPContext.TRACER.exit(context.sid, className, methodName, response);

        return response;
    }

    /**
     * Ends the resource and drops its connection. Nothing happens when it is not set up.
     */
    synchronized void teardown(int resource) throws SessionException, IOException {
        String methodName = "teardown";
        Connection c = connections[resource];
        MRCPContext.TRACER.entry(context.sid, className, methodName, mrcpURI[resource]);

        if (c != null) {
            connections[resource] = null;
            if (resource == 1) {
                recoMediaSink = null;
            }
            try {
                c.request("TEARDOWN", null, null);
            } finally {
                c.close();
            }
        }

        MRCPContext.TRACER.exit(context.sid, className, methodName);
    }

    /**
     * Drops both connections and ends the dispatch thread once it has handed on the events
     * already received. A later setup connects anew.
     */
    synchronized void close() {
        String methodName = "close";
        MRCPContext.TRACER.entry(context.sid, className, methodName);

        for (int i = 0; i < connections.length; i++) {
            if (connections[i] != null) {
                connections[i].close();
                connections[i] = null;
            }
        }
        recoMediaSink = null;
        if (dispatcher != null) {
            dispatcher.add(STOP);
            dispatcher = null;
        }

        MRCPContext.TRACER.exit(context.sid, className, methodName);
    }

    /**
     * rtp://host:port?codec=N of the recognizer's media, one object per setup.
     */
    URI getRecoMediaSinkURI() {
        return recoMediaSink;
    }

    private synchronized Message setup(int resource, String host, int port, int codec) throws SessionException,
            IOException {
        String methodName = "setup";
        StringBuffer sdp = new StringBuffer(128);
        Connection c = connections[resource];
        MRCPContext.TRACER.entry(context.sid, className, methodName, mrcpURI[resource]);

        // A resource already set up keeps its first reply.
        if (c != null) {
            MRCPContext.TRACER.exit(context.sid, className, methodName, c.setupReply);
            return c.setupReply;
        }

        if (dispatcher == null) {
            dispatcher = new Dispatcher();
            dispatcher.start();
        }

        sdp.append("v=0").append(CRLF);
        sdp.append("o=- 0 0 IN IP4 ").append(host).append(CRLF);
        sdp.append("s=-").append(CRLF);
        sdp.append("c=IN IP4 ").append(host).append(CRLF);
        sdp.append("t=0 0").append(CRLF);
        sdp.append("m=audio ").append(port).append(" RTP/AVP ").append(Media.getRTPPayLoadType(codec)).append(CRLF);

        c = new Connection(mrcpURI[resource], dispatcher);
        try {
            c.setupReply = c.request("SETUP", "application/sdp", sdp.toString().getBytes("US-ASCII"));
            if (resource == 1) {
                recoMediaSink = mediaURI(new String(c.setupReply.getBody(), "US-ASCII"), codec);
            }
        } catch (SessionException se) {
            c.close();
            throw se;
        }
        c.session = c.setupReply.getHeader("Session");
        connections[resource] = c;

        MRCPContext.TRACER.exit(context.sid, className, methodName, c.setupReply);

        return c.setupReply;
    }

    /**
     * The address of an SDP body's c= and m= lines as rtp://host:port?codec=N.
     */
    private static URI mediaURI(String sdp, int codec) throws SessionException {
        StringTokenizer lines = new StringTokenizer(sdp, "\r\n");
        String host = null;
        String port = null;

        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();

            if (line.startsWith("c=")) {
                host = line.substring(line.lastIndexOf(' ') + 1);
            } else if (line.startsWith("m=")) {
                StringTokenizer st = new StringTokenizer(line);

                st.nextToken();
                port = st.nextToken();
            }
        }
        if ((host == null) || (port == null)) {
            throw new SessionException("No media address in SETUP reply:" + sdp);
        }

        return URI.create("rtp://" + host + ':' + port + "?codec=" + codec);
    }

    /**
     * One RTSP connection to a resource and the thread that reads from it.
     */
    private final class Connection extends Thread {

        Connection(URI uri, Dispatcher dispatcher) throws IOException {
            super("MRCP reader " + uri);
            this.uri = uri;
            this.dispatcher = dispatcher;
            // Without a port the URI means RTSP's own, 554.
            socket = new Socket(uri.getHost(), (uri.getPort() == -1) ? 554 : uri.getPort());
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            setDaemon(true);
            start();
        }

        /**
         * Sends an RTSP request and waits up to rspcomp for its reply, which must be 200.
         */
        Message request(String method, String contentType, byte[] body) throws SessionException {
            Message request = new Message();
            Message reply = null;
            Integer cseq = null;
            long left = rspcomp;
            long end = System.currentTimeMillis() + rspcomp;

            synchronized (replies) {
                cseq = Integer.valueOf(++lastCSeq);
            }
            request.setStartLine(method + ' ' + uri + " RTSP/1.0", false);
            request.setHeader("CSeq", cseq.toString());
            request.setHeader("Session", session);
            if (body != null) {
                request.setHeader("Content-Type", contentType);
                request.setBody(body);
            }

            try {
                write(request);

                synchronized (replies) {
                    while (((reply = (Message) replies.remove(cseq)) == null) && !closed && (left > 0)) {
                        replies.wait(left);
                        left = end - System.currentTimeMillis();
                    }
                }
            } catch (IOException ioe) {
                throw new SessionException(ioe);
            } catch (InterruptedException ie) {
                throw new SessionException(ie);
            }

            if (reply == null) {
                throw new SessionException((closed ? "Connection closed before reply to " : "No reply within rspcomp to ")
                        + request.getStartLine());
            }
            if (MRCPContext.getStatusCode(reply.getStartLine()) != 200) {
                throw new SessionException(reply.toString());
            }

            return reply;
        }

        /**
         * Reads replies for the waiting requests and events for the dispatcher until the
         * connection ends.
         */
        public void run() {
            String methodName = "run";
            Message msg = null;

            try {
                while ((msg = Message.read(in)) != null) {
                    if (msg.getStartLine().startsWith("RTSP/")) {
                        synchronized (replies) {
                            replies.put(Integer.valueOf(msg.getHeader("CSeq")), msg);
                            replies.notifyAll();
                        }
                    } else {
                        Message ack = new Message();

                        ack.setStartLine("RTSP/1.0 200 OK", true);
                        ack.setHeader("CSeq", msg.getHeader("CSeq"));
                        ack.setHeader("Session", session);
                        write(ack);
                        dispatcher.add(Message.read(new ByteArrayInputStream(msg.getBody())));
                    }
                }
            } catch (Exception e) {
                if (!closed) {
                    MRCPContext.LOGGER.exception(context.sid, 2L, className, methodName, e);
                }
            } finally {
                synchronized (replies) {
                    closed = true;
                    replies.notifyAll();
                }
            }
        }

        void write(Message msg) throws IOException {
            synchronized (out) {
                msg.write(out);
            }
        }

        void close() {
            synchronized (replies) {
                closed = true;
                replies.notifyAll();
            }
            try {
                socket.close();
            } catch (IOException ioe) {
                // already gone
            }
        }

        private final URI uri;
        private final Dispatcher dispatcher;
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        private String session;
        private Message setupReply;
        private boolean closed;
    }

    /**
     * Hands the server's events to the context one at a time, in the order they came.
     */
    private final class Dispatcher extends Thread {

        Dispatcher() {
            super("MRCP events");
            setDaemon(true);
        }

        void add(Object event) {
            synchronized (queue) {
                queue.addLast(event);
                queue.notify();
            }
        }

        public void run() {
            String methodName = "dispatch";
            Object event = null;

            while (true) {
                synchronized (queue) {
                    while (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                    event = queue.removeFirst();
                }
                if (event == STOP) {
                    return;
                }
                try {
                    context.handleEvent((Message) event);
                } catch (RuntimeException re) {
                    MRCPContext.LOGGER.exception(context.sid, 4L, className, methodName, re);
                }
            }
        }

        private final LinkedList queue = new LinkedList();
    }

    private static final String className = "Session";
    private static final String CRLF = "\r\n";
    private static final Object STOP = new Object();

    private final MRCPContext context;
    private final URI[] mrcpURI = new URI[2];
    private final long rspcomp;
    private final Connection[] connections = new Connection[2];
    /** Replies by CSeq, shared by both connections; also the monitor of the waiting requests. */
    private final HashMap replies = new HashMap(7);
    private int lastCSeq;
    private Dispatcher dispatcher;
    private URI recoMediaSink;
}
