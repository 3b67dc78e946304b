/* Stand-in for an MRCP version 1 speech server, synthesizer and recognizer (see the class comment). */
package stubs.mrcp;

import com.ibm.voice.server.common.message.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for an MRCP speech server (MRCP version 1 over RTSP, one TCP connection per resource,
 * on 127.0.0.1 only). The synthesizer "speaks" 50 ms a word, sends a SPEECH-MARKER for each
 * &lt;mark name&gt; and then SPEAK-COMPLETE. The recognizer keeps the grammars of DEFINE-GRAMMAR and
 * answers each RECOGNIZE with the next entry of its script: "speech:words", "dtmf:digits" or
 * "noinput" (also when the script is empty). Its media port discards what it gets.
 * <pre>
 * MRCPServer port [entry]...
 * </pre>
 */
public class MRCPServer {

    public MRCPServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        MRCPServer server = new MRCPServer(Integer.parseInt(args[0]));

        server.setScript((String[]) Arrays.copyOfRange(args, 1, args.length));
        server.start();
        Thread.currentThread().join();
    }

    /**
     * Listens on 127.0.0.1:port; every thread it starts is a daemon.
     */
    public void start() throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getByName(HOST));
        // one thread, so that events due at the same time go in the order they were scheduled
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "MRCPServer events");

                t.setDaemon(true);
                return t;
            }
        });
        Thread acceptor = new Thread("MRCPServer " + port) {
            public void run() {
                try {
                    while (true) {
                        Connection c = new Connection(listener.accept());

                        synchronized (connections) {
                            connections.add(c);
                        }
                        c.start();
                    }
                } catch (IOException ioe) {
                    // the server was stopped
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException ioe) {
            // already closed
        }
        Object[] all = null;

        timer.shutdownNow();
        synchronized (connections) {
            all = connections.toArray();
        }
        for (int i = 0; i < all.length; i++) {
            ((Connection) all[i]).close();
        }
    }

    /**
     * Replaces the script; each RECOGNIZE takes its next entry.
     */
    public void setScript(String[] entries) {
        synchronized (script) {
            script.clear();
            script.addAll(Arrays.asList(entries));
        }
    }

    /**
     * The MRCP requests handled so far, oldest first.
     */
    public List getRequests() {
        synchronized (requests) {
            return new ArrayList(requests);
        }
    }

    private String nextEntry() {
        synchronized (script) {
            return script.isEmpty() ? "noinput" : (String) script.removeFirst();
        }
    }

    /**
     * One client connection: its resource, media port, grammars and pending work. Work is
     * scheduled on the timer with the connection's generation; STOP and TEARDOWN start a new
     * generation, which drops the work still pending.
     */
    private final class Connection extends Thread {

        Connection(Socket socket) throws IOException {
            super("MRCPServer connection");
            setDaemon(true);
            this.socket = socket;
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        public void run() {
            try {
                Message request = null;

                while ((request = Message.read(in)) != null) {
                    // the client's answers to events need nothing
                    if (!request.getStartLine().startsWith("RTSP/")) {
                        handle(request);
                    }
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.out.println("MRCPServer " + port + ": connection failed: " + e);
                }
            } finally {
                close();
            }
        }

        private synchronized void handle(Message request) throws Exception {
            StringTokenizer st = new StringTokenizer(request.getStartLine());
            String method = st.nextToken();
            Message reply = new Message();
            String line = null;

            reply.setStartLine("RTSP/1.0 200 OK", true);
            reply.setHeader("CSeq", request.getHeader("CSeq"));

            if (method.equals("SETUP")) {
                setup(st.nextToken(), request, reply);
            } else if (!method.equals("ANNOUNCE") && !method.equals("TEARDOWN")) {
                reply.setStartLine("RTSP/1.0 405 Method Not Allowed", true);
            } else if (uri == null) {
                reply.setStartLine("RTSP/1.0 454 Session Not Found", true);
            } else if (method.equals("TEARDOWN")) {
                reply.setHeader("Session", session);
                closeResource();
            } else {
                Message mrcp = Message.read(new ByteArrayInputStream(request.getBody()));
                Message response = mrcp(mrcp);

                synchronized (requests) {
                    requests.add(mrcp);
                }
                line = mrcp.getStartLine() + " -> " + response.getStartLine();
                reply.setHeader("Session", session);
                reply.setHeader("Content-Type", "application/mrcp");
                reply.setBody(response.toString().getBytes("UTF-8"));
            }

            if (line == null) {
                line = request.getStartLine() + " -> " + reply.getStartLine();
            }
            System.out.println("MRCPServer " + port + ": " + line);
            reply.write(out);
        }

        /**
         * Opens the resource that the URI names and a UDP port that discards its media.
         */
        private void setup(String uri, Message request, Message reply) throws IOException {
            StringBuffer sdp = new StringBuffer(128);
            Matcher m = Pattern.compile("m=audio \\S+ RTP/AVP (\\d+)").matcher(new String(request.getBody(), "UTF-8"));

            if (!uri.endsWith("/synthesizer") && !uri.endsWith("/recognizer")) {
                reply.setStartLine("RTSP/1.0 404 Not Found", true);
                return;
            }
            closeResource();
            this.uri = uri;
            payloadType = m.find() ? Integer.parseInt(m.group(1)) : 0;
            session = Long.toHexString(System.nanoTime());
            media = new DatagramSocket(0, InetAddress.getByName(HOST));
            final DatagramSocket ds = media;
            Thread discarder = new Thread("MRCPServer media") {
                public void run() {
                    byte[] b = new byte[2048];

                    try {
                        while (true) {
                            ds.receive(new DatagramPacket(b, b.length));
                        }
                    } catch (IOException ioe) {
                        // closed at teardown
                    }
                }
            };
            discarder.setDaemon(true);
            discarder.start();

            sdp.append("v=0\r\no=- 0 0 IN IP4 ").append(HOST).append("\r\ns=-\r\nc=IN IP4 ").append(HOST);
            sdp.append("\r\nt=0 0\r\nm=audio ").append(media.getLocalPort()).append(" RTP/AVP ").append(payloadType).append("\r\n");
            reply.setHeader("Session", session);
            reply.setHeader("Content-Type", "application/sdp");
            reply.setBody(sdp.toString().getBytes("US-ASCII"));
        }

        /**
         * Handles one MRCP request and returns its response.
         */
        private Message mrcp(Message request) throws IOException {
            StringTokenizer st = new StringTokenizer(request.getStartLine());
            String method = st.nextToken();
            String rid = st.nextToken();
            Message response = new Message();
            String status = "200 COMPLETE";

            if (method.equals("SPEAK")) {
                status = "200 IN-PROGRESS";
                speak(rid, request);
            } else if (method.equals("STOP")) {
                // STOP here always answers 200 COMPLETE and carries no Active-Request-Id-List
                // header, while an MRCP version 1 server lists in that header the requests it
                // stopped.
                generation++;
                speakEnd = 0;
                noInput = null;
            } else if (method.equals("DEFINE-GRAMMAR")) {
                if (defineGrammar(request)) {
                    response.setHeader("Completion-Cause", "000 success");
                } else {
                    status = "407 COMPLETE";
                    response.setHeader("Completion-Cause", "005 grammar-compile-failure");
                }
            } else if (method.equals("RECOGNIZE")) {
                status = "200 IN-PROGRESS";
                recognize(rid, request);
            } else if (method.equals("RECOGNITION-START-TIMERS")) {
                if (noInput != null) {
                    later(NOINPUT_DELAY, noInput);
                    noInput = null;
                }
            } else {
                status = "405 COMPLETE";
            }
            response.setStartLine("MRCP/1.0 " + rid + ' ' + status, true);

            return response;
        }

        /**
         * Speaks after the SPEAKs still in progress: a marker at its place, 50 ms a word, then
         * SPEAK-COMPLETE.
         */
        private void speak(String rid, Message request) throws IOException {
            long now = System.currentTimeMillis();
            long at = Math.max(speakEnd - now, 0);
            Matcher tokens = TOKEN.matcher(speechText(request));

            while (tokens.find()) {
                Matcher mark = MARK.matcher(tokens.group());

                if (mark.matches()) {
                    Message marker = event("SPEECH-MARKER", rid, "IN-PROGRESS");

                    marker.setHeader("Speech-Marker", mark.group(1));
                    later(at, marker);
                } else if (!tokens.group().startsWith("<")) {
                    at += WORD_TIME;
                }
            }

            Message complete = event("SPEAK-COMPLETE", rid, "COMPLETE");

            complete.setHeader("Completion-Cause", "000 normal");
            later(at, complete);
            speakEnd = now + at;
        }

        /**
         * The text of a SPEAK body; of a multipart body, its parts without their headers.
         */
        private String speechText(Message request) throws IOException {
            String type = request.getHeader("content-type");
            String text = new String(request.getBody(), "UTF-8");
            int b = (type == null) ? -1 : type.indexOf("boundary=");

            if (type != null && type.startsWith("multipart/") && (b > -1)) {
                String[] parts = text.split(Pattern.quote(type.substring(b + 9).replaceAll("\"", "")));
                StringBuffer sb = new StringBuffer(text.length());

                for (int i = 0; i < parts.length; i++) {
                    Matcher m = PART_HEADERS.matcher(parts[i]);

                    sb.append(m.find() ? parts[i].substring(m.end()) : "").append('\n');
                }
                text = sb.toString();
            }

            return text;
        }

        /**
         * Keeps the grammar under its content id; false when inline SRGS is not well-formed.
         */
        private boolean defineGrammar(Message request) throws IOException {
            String type = request.getHeader("content-type");
            Grammar g = new Grammar();

            if ((type != null) && type.startsWith("text/uri-list")) {
                StringTokenizer uris = new StringTokenizer(new String(request.getBody(), "UTF-8"), "\r\n");

                while (uris.hasMoreTokens()) {
                    // Any DTMF string matches a grammar listing builtin:dtmf/digits, because
                    // parameters such as a required length are never read, while a real recognizer
                    // enforces them.
                    g.digits |= uris.nextToken().trim().startsWith("builtin:dtmf/digits");
                }
            } else {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    db.setErrorHandler(new DefaultHandler());
                    // Only item elements are read, and each is taken as one whole phrase. Rules,
                    // one-of, ruleref and repeat structure are ignored, so an input matches only
                    // the full text of a single item, unlike a real SRGS recognizer.
                    NodeList items = db.parse(new ByteArrayInputStream(request.getBody())).getElementsByTagName("item");

                    for (int i = 0; i < items.getLength(); i++) {
                        Element item = (Element) items.item(i);
                        String tag = null;

                        for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
                            if ((tag == null) && n.getNodeName().equals("tag")) {
                                tag = n.getTextContent().trim();
                            }
                        }
                        g.items.add(new String[] { words(item), tag });
                    }
                } catch (Exception e) {
                    return false;
                }
            }
            grammars.put(request.getHeader("content-id"), g);

            return true;
        }

        /**
         * Takes the next script entry: speech and dtmf are heard at once, noinput once the timers
         * run.
         */
        private void recognize(String rid, Message request) throws IOException {
            String entry = nextEntry();
            Message complete = event("RECOGNITION-COMPLETE", rid, "COMPLETE");
            int colon = entry.indexOf(':');

            noInput = null;
            if (colon < 0) {
                complete.setHeader("Completion-Cause", "002 no-input-timeout");
                if ("false".equalsIgnoreCase(request.getHeader("recognizer-start-timers"))) {
                    noInput = complete;
                } else {
                    // The no-input delay is always 100 ms and the No-Input-Timeout header is
                    // ignored, while a real recognizer waits for the time that header names.
                    later(NOINPUT_DELAY, complete);
                }
                return;
            }

            boolean dtmf = entry.startsWith("dtmf:");
            String input = entry.substring(colon + 1).trim().replaceAll("\\s+", " ");
            StringTokenizer ids = new StringTokenizer(new String(request.getBody(), "UTF-8"));
            String grammar = null;
            String instance = null;

            while ((instance == null) && ids.hasMoreTokens()) {
                Grammar g = (Grammar) grammars.get(grammar = ids.nextToken());

                instance = (g == null) ? null : g.match(input, dtmf);
            }

            if (instance == null) {
                complete.setHeader("Completion-Cause", "001 no-match");
            } else {
                StringBuffer nlsml = new StringBuffer(256);

                nlsml.append("<?xml version=\"1.0\"?>\n<result><interpretation grammar=\"").append(escape(grammar));
                // The confidence is always 90 whatever the input, while a real recognizer scores
                // each result.
                nlsml.append("\" confidence=\"90\"><instance>").append(escape(instance));
                nlsml.append("</instance><input mode=\"").append(dtmf ? "dtmf" : "speech").append("\">");
                nlsml.append(escape(input)).append("</input></interpretation></result>\n");
                complete.setHeader("Completion-Cause", "000 success");
                complete.setHeader("Content-Type", "application/x-nlsml");
                complete.setBody(nlsml.toString().getBytes("UTF-8"));
            }

            if ("true".equalsIgnoreCase(request.getHeader("save-waveform"))) {
                File f = File.createTempFile("utterance", ".raw");
                byte[] audio = new byte[new StringTokenizer(input).countTokens() * WORD_BYTES];
                FileOutputStream fos = new FileOutputStream(f);

                f.deleteOnExit();
                // G.711 silence of the call's codec
                Arrays.fill(audio, (payloadType == 8) ? (byte) 0xD5 : (byte) 0xFF);
                fos.write(audio);
                fos.close();
                complete.setHeader("Waveform-URL", f.toURI().toString());
            }

            later(SPEECH_DELAY, event("START-OF-SPEECH", rid, "IN-PROGRESS"));
            later(2 * SPEECH_DELAY, complete);
        }

        private Message event(String name, String rid, String state) {
            Message event = new Message();

            event.setStartLine(name + ' ' + rid + ' ' + state + " MRCP/1.0", false);

            return event;
        }

        /**
         * Sends the event after delay ms unless a STOP or TEARDOWN came first.
         */
        private void later(long delay, final Message event) {
            final int g = generation;

            timer.schedule(new Runnable() {
                public void run() {
                    send(g, event);
                }
            }, delay, TimeUnit.MILLISECONDS);
        }

        private synchronized void send(int g, Message event) {
            Message announce = new Message();

            if (g != generation) {
                return;
            }
            announce.setStartLine("ANNOUNCE " + uri + " RTSP/1.0", false);
            announce.setHeader("CSeq", Integer.toString(++cseq));
            announce.setHeader("Session", session);
            announce.setHeader("Content-Type", "application/mrcp");
            try {
                announce.setBody(event.toString().getBytes("UTF-8"));
                announce.write(out);
            } catch (IOException ioe) {
                System.out.println("MRCPServer " + port + ": event not sent: " + ioe);
            }
        }

        private synchronized void closeResource() {
            generation++;
            speakEnd = 0;
            noInput = null;
            grammars.clear();
            uri = null;
            if (media != null) {
                media.close();
                media = null;
            }
        }

        void close() {
            synchronized (connections) {
                connections.remove(this);
            }
            try {
                socket.close();
            } catch (IOException ioe) {
                // already closed
            }
            closeResource();
        }

        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        private final HashMap grammars = new HashMap();
        private String uri;
        private String session;
        private DatagramSocket media;
        private int payloadType;
        private int cseq;
        private int generation;
        private long speakEnd;
        private Message noInput;
    }

    /**
     * A grammar as the recognizer matches it: builtin DTMF digits, or the words of its items
     * with their tags.
     */
    private static final class Grammar {

        /**
         * The instance of the input, or null when the grammar does not hold it.
         */
        String match(String input, boolean dtmf) {
            if (dtmf && digits) {
                return input;
            }
            for (int i = 0; i < items.size(); i++) {
                String[] item = (String[]) items.get(i);
                boolean isMatch = dtmf ? item[0].replaceAll(" ", "").equals(input.replaceAll(" ", ""))
                        : item[0].equalsIgnoreCase(input);

                if (isMatch) {
                    return (item[1] != null) ? item[1] : input;
                }
            }
            return null;
        }

        boolean digits;
        final ArrayList items = new ArrayList();
    }

    /**
     * The words of an item: its text without that of its tags, spaces collapsed.
     */
    private static String words(Node node) {
        StringBuffer sb = new StringBuffer();

        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue()).append(' ');
            } else if (n.getNodeType() == Node.ELEMENT_NODE && !n.getNodeName().equals("tag")) {
                sb.append(words(n)).append(' ');
            }
        }

        return sb.toString().trim().replaceAll("\\s+", " ");
    }

    private static String escape(String s) {
        return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }

    private static final String HOST = "127.0.0.1";
    private static final long WORD_TIME = 50;
    private static final int WORD_BYTES = 2400;
    private static final long SPEECH_DELAY = 50;
    private static final long NOINPUT_DELAY = 100;
    private static final Pattern TOKEN = Pattern.compile("<[^>]*>|[^\\s<]+");
    private static final Pattern MARK = Pattern.compile("<mark\\s+name\\s*=\\s*[\"']([^\"']*)[\"']\\s*/?>");
    private static final Pattern PART_HEADERS = Pattern.compile("\\n\\r?\\n");

    private final int port;
    private final LinkedList script = new LinkedList();
    private final List requests = new ArrayList();
    private final List connections = new ArrayList();
    private ServerSocket listener;
    private ScheduledExecutorService timer;
}
