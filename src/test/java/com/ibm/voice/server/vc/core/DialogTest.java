/*
 * Runs VoiceXML documents from start to end through TestCall against the MRCP server that TestEnv
 * starts. Each test then checks the requests that server recorded, the audio bytes the phone
 * received, the host callbacks and the variables left on exit. The server's request list is shared
 * by every test in the JVM and grows across them. For that reason a test calls mark() before a
 * run, and sent() then looks only at requests made after that point. Log hooks the container's
 * logger for one run and must be closed to restore its level.
 */
package com.ibm.voice.server.vc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.voice.server.TestEnv;
import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.vc.VContainerI;
import com.ibm.voice.server.vc.VContainerStateError;
import com.ibm.voice.server.vc.media.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the container does, each a VoiceXML dialog run as a host runs it, on the MRCP speech server
 * stand-in and a test phone.
 */
public class DialogTest {
    /**
     * Index into the server's request list at which the current test's requests begin; set by
     * mark().
     */
    private int mark;

    @BeforeClass
    public static void env() {
        // Sets the container's system properties and starts the server before any test opens a
        // call. Later calls return at once because the server already exists.
        TestEnv.start();
    }

    /** The MRCP requests of method sent since mark() */
    private List sent(String method) {
        List all = TestEnv.server().getRequests();
        ArrayList l = new ArrayList();
        for (int i = mark; i < all.size(); i++) {
            // The trailing space keeps one method from matching another that merely starts with
            // it.
            if (((Message) all.get(i)).getStartLine().startsWith(method + ' ')) {
                l.add(all.get(i));
            }
        }
        return l;
    }

    private void mark() {
        mark = TestEnv.server().getRequests().size();
    }

    private static String body(Object m) throws Exception {
        return new String(((Message) m).getBody(), "UTF-8");
    }

    /** Collects the text of the records of the container's log. */
    static final class Log extends Handler {
        final StringBuffer text = new StringBuffer();
        final Logger logger = Logger.getLogger("com.ibm.voice.server.vc.core");
        /**
         * Saved so close() can restore the logger's level after the test raises it.
         */
        final Level level = logger.getLevel();

        Log(Level l) {
            logger.addHandler(this);
            logger.setLevel(l);
        }

        public void publish(LogRecord r) {
            text.append(r.getSourceClassName()).append(' ').append(r.getMessage()).append('\n');
        }

        public void flush() {
        }

        public void close() {
            logger.removeHandler(this);
            logger.setLevel(level);
        }
    }

    @Test
    public void speaksJoinedPromptsAndReportsTheMarker() throws Exception {
        TestCall call = new TestCall();
        Log log = new Log(Level.FINE);
        mark();
        try {
            call.run("vc/speak.vxml", new String[0]);
        } finally {
            log.close();
        }
        List speak = sent("SPEAK");
        assertEquals(1, speak.size());
        String body = body(speak.get(0));
        // The first prompt is wrapped in an sentence element tagged with its locale, and the
        // marker goes to the speech server as an SSML mark.
        assertTrue(body, body.contains("<s xml:lang=\"en-US\">Hello there</s>") && body.contains("<mark name=\"m1\"/>"));
        assertEquals("[[Hello there, Welcome <mark name=\"m1\"/> to the test]]", call.of("output").toString());
        // both prompts' TextListeners got the marker after SPEAK-COMPLETE
        String text = log.text.toString();
        // The first and last ":m1 " differ only if at least two log records name the marker.
        assertTrue(text, text.indexOf(":m1 ") < text.lastIndexOf(":m1 "));
    }

    @Test
    public void playsAudioFilesToTheCaller() throws Exception {
        File raw = File.createTempFile("tone", ".ul");
        File wav = File.createTempFile("tone", ".wav");
        FileOutputStream fos = new FileOutputStream(raw);
        // 800 raw bytes plus the WAV's 400 data bytes make the 1200 the phone must receive; the
        // WAV header is not counted.
        fos.write(new byte[800]);
        fos.close();
        fos = new FileOutputStream(wav);
        fos.write(new byte[400]);
        fos.close();
        Media.addWavHeader(wav, Media.TYPE_WAV_ALAW);
        TestCall call = new TestCall();
        call.vars.put("wav", wav.toURI().toString());
        call.vars.put("raw", raw.toURI().toString());
        call.run("vc/audio.vxml", new String[0]);
        assertEquals(1200, call.received);
    }

    @Test
    public void recognizesSpeechAgainstDefinedGrammars() throws Exception {
        mark();
        // The phone answers the one turn with the speech "milk", which the document's grammar
        // turns into "white".
        Map exit = new TestCall().run("vc/recognize.vxml", new String[] { "speech:milk" });
        assertEquals("white", exit.get("drink"));
        List defs = sent("DEFINE-GRAMMAR");
        // Three grammars are defined for the turn, and the third is the built-in boolean grammar,
        // sent by reference as a URI list.
        assertEquals(3, defs.size());
        assertEquals("builtin:grammar/boolean", body(defs.get(2)));
        assertTrue(((Message) defs.get(2)).getHeader("content-type").startsWith("text/uri-list"));
        // The RECOGNIZE body has one line per active grammar, 3 here.
        assertEquals(3, body(sent("RECOGNIZE").get(0)).trim().split("\n").length);
    }

    @Test
    public void collectsDtmfThroughTheTelephonyGrammar() throws Exception {
        mark();
        Map exit = new TestCall().run("vc/dtmf.vxml", new String[] { "dtmf:1234" });
        assertEquals("1234", exit.get("pin"));
        // inputmodes dtmf: only the DTMF grammar is listed
        String dtmfID = ((Message) sent("DEFINE-GRAMMAR").get(0)).getHeader("content-id");
        // The whole RECOGNIZE body is the single content id of the grammar defined first.
        assertEquals(dtmfID, body(sent("RECOGNIZE").get(0)).trim());
    }

    @Test
    public void bargeinStopsThePrompt() throws Exception {
        mark();
        long t0 = System.currentTimeMillis();
        Map exit = new TestCall().run("vc/bargein.vxml", new String[] { "speech:yes" });
        assertEquals("yes", exit.get("answer"));
        // Exactly one STOP is sent to cut the prompt short when the caller speaks.
        assertEquals(1, sent("STOP").size());
        // the prompt alone would take 3 s
        assertTrue(System.currentTimeMillis() - t0 < 2500);
    }

    @Test
    public void bargeinDuringTextBeforeAudioStopsTheSynthesizer() throws Exception {
        File raw = File.createTempFile("tone", ".ul");
        new FileOutputStream(raw).close();
        TestCall call = new TestCall();
        call.vars.put("raw", raw.toURI().toString());
        mark();
        long t0 = System.currentTimeMillis();
        Map exit = call.run("vc/bargeinaudio.vxml", new String[] { "speech:yes", "speech:no" });
        assertEquals("no", exit.get("again"));
        // Only the first, bargeinable prompt is stopped; the single STOP shows the second prompt
        // ran to its end.
        assertEquals(1, sent("STOP").size());
        // the second, non-bargeinable prompt of some forty words plays in full
        assertTrue(System.currentTimeMillis() - t0 > 2000);
    }

    /** The phone's recording: 800 bytes of audio, then the '#' key. */
    static byte[][] speechAndPound() {
        // Five 160-byte audio packets, numbered 1 to 5 at timestamps 0 to 640, make the 800 bytes;
        // the last two packets share timestamp 800 and follow the audio.
        byte[][] p = new byte[7][];
        for (int i = 0; i < 5; i++) {
            p[i] = TestCall.rtp(0, i + 1, i * 160, new byte[160]);
        }
        p[5] = TestCall.rtp(101, 6, 800, new byte[] { 11, (byte) 0x8a, 0, 80 });
        p[6] = TestCall.rtp(101, 7, 800, new byte[] { 11, (byte) 0x8a, 0, 80 });
        return p;
    }

    @Test
    public void recordsTheCallerAndPlaysItBack() throws Exception {
        TestCall call = new TestCall();
        call.toSend = speechAndPound();
        Map exit = call.run("vc/record.vxml", new String[0]);
        // WAV header and 800 bytes, ended by '#'
        assertEquals("858", exit.get("msg$.size"));
        assertEquals("#", exit.get("msg$.termchar"));
        // the beep, then the recording played back
        assertEquals(1600 + 800, call.received);
    }

    @Test
    public void shortComfortNoiseKeepsRecording() throws Exception {
        TestCall call = new TestCall();
        byte[][] p = speechAndPound();
        // A one-byte comfort noise packet, sent twice, must add nothing to the recording and must
        // not end it, so the size is still 858.
        byte[] cn = TestCall.rtp(13, 0, 0, new byte[] { 40 });
        // comfort noise before the speech and within it
        call.toSend = new byte[][] { cn, p[0], p[1], cn, p[2], p[3], p[4], p[5], p[6] };
        Map exit = call.run("vc/record.vxml", new String[0]);
        assertEquals("858", exit.get("msg$.size"));
        assertEquals("#", exit.get("msg$.termchar"));
    }

    @Test
    public void savesTheUtteranceForPlayback() throws Exception {
        TestCall call = new TestCall();
        mark();
        Map exit = call.run("vc/utterance.vxml", new String[] { "speech:yes" });
        // The recognizer is asked to keep the waveform so the utterance can be played back; the
        // 2400 bytes saved are the 2400 the phone receives.
        assertEquals("true", ((Message) sent("RECOGNIZE").get(0)).getHeader("save-waveform"));
        assertEquals("2400", exit.get("answer$.recordingsize"));
        assertEquals(2400, call.received);
    }

    @Test
    public void logsReachTheHostAndTheServerLog() throws Exception {
        TestCall call = new TestCall();
        Log log = new Log(Level.INFO);
        try {
            call.run("vc/speak.vxml", new String[0]);
        } finally {
            log.close();
        }
        // The log element's text reaches the host as one callback and also the container's logger
        // at INFO.
        assertEquals("[logged 2]", call.of("log").toString());
        assertTrue(log.text.toString(), log.text.indexOf(":logged 2") > -1);
    }

    @Test
    public void propertiesAndSettingsReachRecognize() throws Exception {
        mark();
        new TestCall().run("vc/recognize.vxml", new String[] { "speech:tea" });
        Message reco = (Message) sent("RECOGNIZE").get(0);
        // A vendor property of the document is passed through as vendor-specific-parameters, and
        // an unset confidence leaves its header out.
        assertEquals("com.example.beam=\"narrow\"", reco.getHeader("vendor-specific-parameters"));
        // document property, then Settings
        assertEquals("3000", reco.getHeader("no-input-timeout"));
        assertEquals("500", reco.getHeader("dtmf-interdigit-timeout"));
        assertEquals(null, reco.getHeader("confidence-threshold"));
        // a later turn with no vendor property sends no header
        mark();
        new TestCall().run("vc/vendor.vxml", new String[] { "speech:yes", "speech:yes" });
        // In vendor.vxml the second RECOGNIZE is the later turn, with no vendor property, and it
        // carries no such header.
        assertEquals(null, ((Message) sent("RECOGNIZE").get(1)).getHeader("vendor-specific-parameters"));
    }

    @Test
    public void runsTheContainerWithoutVxp() throws Exception {
        final TestCall call = new TestCall();
        final Object[] exit = new Object[1];
        // The call runs on its own thread so this thread can watch the container states as they
        // change.
        Thread t = new Thread() {
            public void run() {
                try {
                    exit[0] = call.run("vc/focus.vxml", new String[0], "'second'");
                } catch (Exception e) {
                    exit[0] = e;
                }
            }
        };
        t.start();
        // call.vc is set only once the run has created the container, so this polls until it
        // exists.
        while (call.vc == null) {
            Thread.sleep(5);
        }
        call.vc.waitState(VContainerI.PROCESSING);
        call.vc.waitState(VContainerI.STOPPED);
        // stopped once it had disconnected the call; a later state passes the earlier ones
        assertEquals(1, call.of("disconnect").size());
        assertTrue(call.vc.testState(VContainerI.PROCESSING));
        t.join();
        // The exit map holds the value passed as the third argument of run, under a null key.
        assertEquals("{null=second call}", String.valueOf(exit[0]));
        assertTrue(call.vc.testState(VContainerI.DEALLOCATED));
        try {
            // A deallocated container refuses to run another dialog.
            call.vc.dialogRun();
            assertTrue(false);
        } catch (VContainerStateError e) {
            // deallocated
        }
    }

    @Test
    public void nomatchAndNoinputReachTheirHandlers() throws Exception {
        TestCall call = new TestCall();
        // Three turns: a nomatch, a noinput, then "yes", which fills the field.
        Map exit = call.run("vc/routing.vxml", new String[] { "speech:no", "noinput", "speech:yes" });
        assertEquals("yes", exit.get("answer"));
        // Each handler adds one letter to the events variable, in the order the events fire.
        assertEquals("mi", exit.get("events"));
        List in = call.of("input");
        assertEquals(3, in.size());
        assertTrue(in.get(0).toString().endsWith("[]false"));
        // A nomatch input has an empty list and false, while a noinput has null and false.
        assertTrue(in.get(1).toString().endsWith("nullfalse"));
        // one grammar: each turn's grammar is removed after it
        assertTrue(in.get(2).toString().matches("\\[\\d+\\]\\[yes\\]true"));
    }

    @Test
    public void badGrammarIsAnError() throws Exception {
        TestCall call = new TestCall();
        // The document's grammar cannot be used, so an error.semantic event reaches the host and
        // the call is disconnected once.
        call.run("vc/badgrammar.vxml", new String[0]);
        assertEquals(1, call.of("error").size());
        assertTrue(call.of("error").toString(), call.of("error").get(0).toString().startsWith("error.semantic"));
        assertEquals(1, call.of("disconnect").size());
    }

    @Test
    public void recorderReportsNoinputWhenTheCallerIsSilent() throws Exception {
        TestCall call = new TestCall();
        // No packets are sent, so the recorder exits with noinput, which lands under the null key,
        // yet media still reaches the host.
        Map exit = call.run("vc/record.vxml", new String[0]);
        assertEquals("noinput", exit.get(null));
        assertFalse(call.of("media").isEmpty());
    }
}
