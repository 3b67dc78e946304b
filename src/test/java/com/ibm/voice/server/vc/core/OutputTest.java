/*
 * Drives the output queue without a call to check ids, completion, stop and barge-in, and checks
 * how joined outputs render as plain text or SSML documents per locale. The last test queues
 * prompts of two locales on a live container and checks that they reach the speech server as one
 * multipart SPEAK.
 */
package com.ibm.voice.server.vc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.voice.server.TestEnv;
import com.ibm.voice.server.common.message.Message;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * The output queue: ids, completion, stop and barge-in; the rendering of joined text and SSML.
 */
public class OutputTest {
    private static final Locale EN = Locale.US;
    private static final Locale FR = Locale.FRANCE;

    @Test
    public void controllerNumbersCompletesAndStopsTheTurnsOutputs() throws Exception {
        OutputQueueController oqc = new OutputQueueController();
        // The short argument decides barge-in: 2 here lets the text be barged in, and 0 on the
        // audio below does not.
        oqc.qTTS(EN, "a", null, (short) 2);
        oqc.qTTS(EN, "b", null, (short) 2);
        oqc.qAudio("x", null, (short) 0, new ByteArrayInputStream(new byte[0]));
        oqc.qTTS(EN, "c", null, (short) 0);
        OutputQueueController.OQListIterator it = oqc.compileOutput();
        OutputQueue oq = oqc.getQueue();
        // a and b joined; ids: key, turn 100, index
        assertEquals(3, oq.size());
        long id = oq.get(0).getID();
        // An id ends with the turn number, 100 for the first compile, plus the entry's index, so
        // the third entry is id + 2.
        assertEquals(100, id % 1000);
        assertEquals(id + 2, oq.get(2).getID());
        oqc.compileOutput();
        // Compiling again starts the next turn, which adds 100 to every id.
        assertEquals(id + 100, oq.get(0).getID());

        it.next();
        // The completion id must be the current turn's id; the old turn's value would not match.
        oqc.setOutputComplete(id + 100);
        assertTrue(oq.get(0).isComplete());
        assertEquals(0, oqc.getCompletedCursor());
        // the audio in progress takes no barge-in
        assertNull(oqc.bargein());
        assertTrue(it.hasNext());
        // stop() marks every remaining output complete, and the iterator then throws with no
        // cause.
        oqc.stop();
        assertTrue(oq.get(2).isComplete());
        try {
            it.hasNext();
            fail();
        } catch (OutputStoppedException ose) {
            assertNull(ose.getCause());
        }
    }

    @Test
    public void bargeinStopsTheOutputInProgressOnItsStream() throws Exception {
        // Reason 2 is a bargeinable text output and reason 3 a bargeinable audio output; each must
        // end its iterator with that reason code.
        for (int reason = 2; reason < 4; reason++) {
            OutputQueueController oqc = new OutputQueueController();
            if (reason == 2) {
                oqc.qTTS(EN, "a", null, (short) 2);
            } else {
                oqc.qAudio("x", null, (short) 1, new ByteArrayInputStream(new byte[0]));
            }
            OutputQueueController.OQListIterator it = oqc.compileOutput();
            it.next();
            // bargein() returns the output in progress, which is the one the iterator just handed
            // out.
            assertSame(oqc.getQueue().get(0), oqc.bargein());
            try {
                it.hasNext();
                fail();
            } catch (BargeinOccurredException boe) {
                assertEquals(reason, boe.getReasonCode());
            }
        }
    }

    private static String[] render(String[] items, Locale[] locales) {
        OutputQueue oq = new OutputQueue(3);
        for (int i = 0; i < items.length; i++) {
            oq.add(Output.create(locales[i], items[i], (short) 2, null));
        }
        // optimize joins every added output into one entry, since all are bargeinable with the
        // same value.
        oq.optimize();
        assertEquals(1, oq.size());
        return (String[]) oq.get(0).render();
    }

    @Test
    public void joinedOutputsRenderAsTextOrSsmlDocumentsPerLocale() {
        String[] r = render(new String[] { "a", "b" }, new Locale[] { EN, EN });
        // With one locale and plain text, each item becomes a line of text with no SSML around it.
        assertEquals("a\nb\n", r[0]);

        r = render(new String[] { "a", "b" }, new Locale[] { EN, FR });
        assertEquals(1, r.length);
        // Mixed locales make one SSML document in the first item's locale, with each plain item in
        // a sentence element tagged with its own locale.
        assertTrue(r[0], r[0].contains("xml:lang=\"en-US\">\n<s xml:lang=\"en-US\">a</s>\n<s xml:lang=\"fr-FR\">b</s>"));
        assertTrue(r[0].endsWith("</speak>"));

        r = render(new String[] { "a", "<break/>x", "<break/>y" }, new Locale[] { EN, EN, FR });
        // An item that begins with markup, in a locale other than the document's, starts a second
        // document in that locale.
        assertEquals(2, r.length);
        assertTrue(r[0], r[0].contains("<s xml:lang=\"en-US\">a</s>\n<break/>x\n\n</speak>"));
        assertTrue(r[1], r[1].contains("xml:lang=\"fr-FR\">\n<break/>y\n\n</speak>"));

        r = render(new String[] { "<break/>x", "b" }, new Locale[] { EN, FR });
        assertEquals(1, r.length);
        // Markup in the document's own locale goes in as written, and plain text in another locale
        // is wrapped and stays in the same document.
        assertTrue(r[0], r[0].contains("xml:lang=\"en-US\">\n<break/>x\n<s xml:lang=\"fr-FR\">b</s>"));
    }

    @Test
    public void documentsOfSeveralLocalesGoInOneMultipartSpeak() throws Exception {
        TestCall call = new TestCall();
        VContainer vc = new VContainer();
        vc.allocate();
        vc.setCallControlManager(call);
        vc.get(0, EN);
        vc.get(0, FR);
        vc.qTTS(EN, "<break/>one", null, (short) 2);
        vc.qTTS(FR, "<break/>deux", null, (short) 2);
        // Waiting for the output sends the SPEAK; _reset and deallocate then release the container
        // so later tests find the server free.
        vc.waitForOutput();
        vc._reset();
        vc.deallocate();

        List all = TestEnv.server().getRequests();
        Message speak = (Message) all.get(all.size() - 1);
        assertTrue(speak.getHeader("content-type").startsWith("multipart/mixed; boundary=&&&&EYECATCHER"));
        String[] parts = new String(speak.getBody(), "UTF-8").split("&&&&EYECATCHER");
        // Splitting on the boundary gives the text before the first boundary and then one part per
        // locale document, 3 pieces in all.
        assertEquals(3, parts.length);
        assertTrue(parts[1], parts[1].startsWith("\ncontent-type: application/synthesis+ssml"));
        assertTrue(parts[2], parts[2].contains("<break/>deux"));
    }
}
