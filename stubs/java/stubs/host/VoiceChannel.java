/* Stand-in for the host of VXP and its caller's phone (see the class comment). */
package stubs.host;

import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;
import com.ibm.voice.server.vc.VContainerI;
import com.ibm.voice.server.vxp.DocumentInfo;
import com.ibm.voice.server.vxp.VSession;
import com.ibm.voice.server.vxp.VXP;
import com.ibm.voice.server.vxp.VXPListener;
import com.ibm.voice.server.vxp.VXPManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.mrcp.MRCPServer;

/**
 * Stand-in for the host of VXP (the call-control channel) with the caller's phone: runs one
 * VoiceXML document for one call on the MRCP speech server stand-in and prints every callback.
 * <pre>
 * VoiceChannel document [--say entry]... [--audio file] [--toolkit mode]
 * </pre>
 * --say adds an entry to the speech server's script (speech:words, dtmf:digits, noinput),
 * --audio names the raw G.711 audio the phone sends (default: a second of silence),
 * --toolkit sets the session's ibm-toolkit property. All traffic stays on 127.0.0.1.
 */
public class VoiceChannel implements VXPListener {

    /** The DTMF payload type the host puts in the media output URI. */
    static final int DTMF_PT = 101;

    private final Phone phone;
    private boolean stopped = false;

    VoiceChannel(Phone phone) {
        this.phone = phone;
    }

    public static void main(String[] args) throws Exception {
        ArrayList script = new ArrayList();
        String audio = null, toolkit = null;
        for (int i = 1; i < args.length - 1; i += 2) {
            if (args[i].equals("--say")) {
                script.add(args[i + 1]);
            } else if (args[i].equals("--audio")) {
                audio = args[i + 1];
            } else if (args[i].equals("--toolkit")) {
                toolkit = args[i + 1];
            }
        }
        // the speech server on the port of the configured synthesizer URI
        String key = "com.ibm.voice.server.vc.mrcpuri.tts";
        String mrcpuri = System.getProperty(key, ConfigFactory.getConfigComponent("WVX_CONFIG").get(key));
        MRCPServer server = new MRCPServer(URI.create(mrcpuri).getPort());
        server.setScript((String[])script.toArray(new String[0]));
        server.start();

        Phone phone = new Phone(audio);
        VoiceChannel host = new VoiceChannel(phone);
        VXPManager.init();
        VXP vxp = VXPManager.getVXP();
        HashMap props = new HashMap();
        props.put("mediaOutputUri", URI.create("rtp://127.0.0.1:" + phone.socket.getLocalPort()
                + "?codec=0&dtmf=" + DTMF_PT));
        if (toolkit != null) {
            props.put("ibm-toolkit", toolkit);
        }
        VSession session = new VSession("call-1", props, new HashMap());
        vxp.setupSession(session, host);
        vxp.run(session, new DocumentInfo(new File(args[0]).toURI().toString(),
                "application/voicexml+xml", VContainerI.METHOD_GET));
        synchronized (host) {
            while (!host.stopped) {
                host.wait();
            }
        }
        System.out.println("phone received " + phone.bytes + " bytes of audio in "
                + phone.packets + " RTP packets");
        vxp.teardownSession(session);
        VXPManager.destroy();
        phone.socket.close();
        server.stop();
    }

    public void vxmlPrepared() {
        System.out.println("vxmlPrepared");
    }

    public void vxmlRunning() {
        System.out.println("vxmlRunning");
    }

    public synchronized void vxmlStopped(Map answers) {
        System.out.println("vxmlStopped " + answers);
        stopped = true;
        notifyAll();
    }

    public void vxmlError(String method, Throwable cause, String addInfo) {
        System.out.println("vxmlError " + method + ": " + cause + (addInfo == null ? "" : " " + addInfo));
    }

    public void disconnect(Map param) {
        System.out.println("disconnect " + param);
    }

    public void transfer(String destination, int type, long connectTimer, long maxDuration,
                         String addInfo) {
        System.out.println("transfer " + destination + " type " + type);
    }

    public void setMediaInputURI(URI mediaInputURI) {
        System.out.println("setMediaInputURI " + mediaInputURI);
        phone.send(mediaInputURI.getPort());
    }

    public void info(VXMLEVMessage msg) {
        System.out.println("info " + msg.getStartLine());
    }

    /**
     * The caller's phone: counts the RTP audio it receives and, when asked, sends its input audio
     * and then a '#' key (RFC 4733 telephone-event) to a port on 127.0.0.1.
     */
    static final class Phone extends Thread {

        final DatagramSocket socket;
        private final byte[] audio;
        long bytes = 0, packets = 0;
        /** The port the phone sends to now. */
        private volatile int target = 0;
        private int seq = 1, timestamp = 160;

        Phone(String audioFile) throws IOException {
            socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            if (audioFile == null) {
                audio = new byte[8000];
                Arrays.fill(audio, (byte)0xFF); // a second of mu-law silence
            } else {
                FileInputStream in = new FileInputStream(audioFile);
                audio = in.readAllBytes();
                in.close();
            }
            setDaemon(true);
            start();
        }

        public void run() {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            try {
                while (true) {
                    socket.receive(p);
                    packets++;
                    bytes += p.getLength() - 12;
                }
            } catch (IOException closed) {
            }
        }

        /**
         * Sends the input audio as 20 ms packets, then '#', on a thread of its own; a stream to an
         * earlier port stops.
         */
        void send(final int port) {
            target = port;
            new Thread("phone") {
                public void run() {
                    try {
                        DatagramSocket out = new DatagramSocket();
                        InetAddress to = InetAddress.getByName("127.0.0.1");
                        int chunks = (audio.length + 159) / 160;
                        for (int n = 0; n < chunks + 4 && target == port; n++) {
                            byte[] pkt;
                            if (n < chunks) {
                                int len = Math.min(160, audio.length - n * 160);
                                pkt = packet(0, len, len);
                                System.arraycopy(audio, n * 160, pkt, 12, len);
                            } else { // '#' (event 11): one packet, then the end of the event three times
                                pkt = packet(DTMF_PT, 4, n == chunks + 3 ? 640 : 0);
                                pkt[12] = 11;
                                pkt[13] = (byte)(n == chunks ? 10 : 0x80 | 10);
                                pkt[15] = (byte)160;
                            }
                            out.send(new DatagramPacket(pkt, pkt.length, to, port));
                            Thread.sleep(20);
                        }
                        out.close();
                    } catch (Exception e) {
                        System.out.println("phone: " + e);
                    }
                }
            }.start();
        }

        /** An RTP packet with room for len bytes of payload; its timestamp then advances. */
        private synchronized byte[] packet(int payloadType, int len, int advance) {
            byte[] pkt = new byte[12 + len];
            pkt[0] = (byte)0x80;
            pkt[1] = (byte)payloadType;
            pkt[2] = (byte)(seq >> 8);
            pkt[3] = (byte)seq++;
            for (int i = 0; i < 4; i++) {
                pkt[4 + i] = (byte)(timestamp >> (24 - 8 * i));
            }
            pkt[11] = 1; // SSRC
            timestamp += advance;
            return pkt;
        }
    }
}
