/*
 * Tests the NLSML result parser: each case feeds an XML string and checks the interpretations it
 * yields, with grammar id, semantic value as ECMAScript literal text, input mode, confidence and
 * nomatch flag, or the exception a truncated or empty result raises.
 */
package com.ibm.voice.server.vc.nlsml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class NLSMLProcessorTest {

    private static NLSMLInterpretation[] process(String xml) throws NLSMLException {
        // getBytes uses the platform default charset, which is enough for these ASCII documents.
        return new NLSMLProcessor().process(new ByteArrayInputStream(xml.getBytes()));
    }

    @Test
    public void speechResultsWithInstanceAsEcmaScript() throws Exception {
        NLSMLInterpretation[] r = process("<?xml version=\"1.0\"?><result>"
                + "<interpretation grammar=\"7\" confidence=\"90\"><instance><city>New \"York\"</city>"
                + "<date><day>1</day></date></instance><input mode=\"speech\"> new york </input></interpretation>"
                + "<interpretation grammar=\"8\" confidence=\"40\"><instance>newark</instance>"
                + "<input mode=\"speech\">new work</input></interpretation></result>");
        assertEquals(2, r.length);
        assertEquals("7", r[0].getGrammar());
        // An instance with child elements becomes an object: nested elements nest, leaf text
        // becomes a string, and inner quotes are escaped.
        assertEquals("{\"city\":\"New \\\"York\\\"\",\"date\":{\"day\":\"1\"}}", r[0].getSemantic());
        // Speech input is mode 1; the DTMF test below expects 2.
        assertEquals(1, r[0].getInput().getMode());
        // The spaces around the input text are trimmed.
        assertEquals("new york", r[0].getInput().getContent());
        // A confidence of 90 on the 0 to 100 scale comes back as 0.9.
        assertEquals(0.9f, r[0].getInput().getConfidence(), 0.001f);
        assertFalse(r[0].getInput().isNomatch());
        // An instance of plain text becomes a quoted string.
        assertEquals("\"newark\"", r[1].getSemantic());
        assertEquals(0.4f, r[1].getInput().getConfidence(), 0.001f);
    }

    @Test
    public void dtmfResultWithoutInstanceUsesTheDigits() throws Exception {
        NLSMLInterpretation[] r = process("<result><interpretation grammar=\"2\">"
                + "<input mode=\"dtmf\">1 2 3</input></interpretation></result>");
        assertEquals(2, r[0].getInput().getMode());
        assertEquals("1 2 3", r[0].getInput().getContent());
        // With no instance, the input digits themselves become the string value.
        assertEquals("\"1 2 3\"", r[0].getSemantic());
    }

    @Test
    public void nomatch() throws Exception {
        NLSMLInterpretation[] r = process("<result><interpretation>"
                + "<input><nomatch/></input></interpretation></result>");
        assertTrue(r[0].getInput().isNomatch());
        // An input with no mode attribute is reported as mode 1, like speech.
        assertEquals(1, r[0].getInput().getMode());
    }

    @Test
    public void malformedOrEmptyResultIsAnNLSMLException() {
        // One document is left unclosed and one result has no interpretation; each must throw
        // NLSMLException.
        String[] bad = { "<result><interpretation>", "<result/>" };
        for (int i = 0; i < bad.length; i++) {
            try {
                process(bad[i]);
                fail(bad[i]);
            } catch (NLSMLException e) {
                // expected
            }
        }
    }
}
