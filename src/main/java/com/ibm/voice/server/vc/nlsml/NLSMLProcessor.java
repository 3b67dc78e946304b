/*
 * Parses NLSML recognition results into NLSMLInterpretation objects with one namespace-aware
 * DocumentBuilder, built once and reused by every call. process is synchronized because a
 * DocumentBuilder must not parse on two threads at once. For each interpretation, child finds the
 * first input and instance elements, and toLiteral or quote builds the semantic literal into one
 * StringBuffer.
 */
package com.ibm.voice.server.vc.nlsml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads NLSML recognition results:
 * <pre>
 * &lt;result&gt;&lt;interpretation grammar="id" confidence="90"&gt;&lt;instance&gt;..&lt;/instance&gt;
 *   &lt;input mode="speech|dtmf"&gt;..&lt;/input&gt;&lt;/interpretation&gt;..&lt;/result&gt;
 * </pre>
 * Confidences are 0 to 100 (100 when absent) on the input or the interpretation.
 */
public class NLSMLProcessor {
    private final DocumentBuilder builder;

    public NLSMLProcessor() throws NLSMLException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness getLocalName returns null, so child would match no
            // element by name.
            factory.setNamespaceAware(true);
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new NLSMLException(e);
        }
    }

    /**
     * @return the interpretations in document order, the best first
     * @throws NLSMLException when the result is not well-formed or has no interpretation
     */
    public synchronized NLSMLInterpretation[] process(InputStream is) throws NLSMLException {
        NodeList list = null;
        try {
            // The wildcard matches interpretation elements in any namespace or none, at any depth,
            // in document order.
            list = builder.parse(is).getElementsByTagNameNS("*", "interpretation");
        } catch (SAXException e) {
            throw new NLSMLException(e);
        } catch (IOException e) {
            throw new NLSMLException(e);
        }
        if (list.getLength() == 0)
            throw new NLSMLException("No interpretation in the NLSML result");
        NLSMLInterpretation[] results = new NLSMLInterpretation[list.getLength()];
        for (int i = 0; i < results.length; i++) {
            Element interp = (Element) list.item(i);
            Element input = child(interp, "input");
            Element instance = child(interp, "instance");
            String content = input == null ? "" : input.getTextContent().trim();
            String conf = interp.getAttribute("confidence");
            // A confidence on the input overrides the interpretation's; getAttribute returns an
            // empty string when the attribute is absent.
            if (input != null && input.hasAttribute("confidence"))
                conf = input.getAttribute("confidence");
            float confidence = 1.0f;
            try {
                // Empty leaves 1.0; confidence="90" gives 90 / 100 = 0.9, and a non-numeric value
                // fails the whole parse.
                if (conf.length() > 0)
                    confidence = Float.parseFloat(conf) / 100;
            } catch (NumberFormatException e) {
                throw new NLSMLException(e);
            }
            // Only mode "dtmf" selects DTMF; an absent mode or any other value gives speech.
            int mode = input != null && "dtmf".equals(input.getAttribute("mode"))
                    ? NLSMLInput.MODE_DTMF : NLSMLInput.MODE_SPEECH;
            StringBuffer semantic = new StringBuffer();
            // An instance counts only with a child element or non-blank text; otherwise the
            // input's trimmed text is quoted, so an empty instance with input yes gives the
            // literal "yes".
            if (instance != null && (child(instance, null) != null
                    || instance.getTextContent().trim().length() > 0))
                toLiteral(instance, semantic);
            else
                quote(content, semantic);
            // nomatch is true only when the input has a direct nomatch child.
            results[i] = new NLSMLInterpretation(interp.getAttribute("grammar"), semantic.toString(),
                    new NLSMLInput(mode, content, confidence,
                            input != null && child(input, "nomatch") != null));
        }
        return results;
    }

    /**
     * @return the first child element with that local name (any when name is null), or null
     */
    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getLocalName())))
                return (Element) n;
        }
        return null;
    }

    /**
     * An element with child elements becomes an object literal of them, any other its text as a
     * string literal.
     */
    private static void toLiteral(Element e, StringBuffer sb) {
        // object tells whether an element child was seen, so the first opens the brace and later
        // ones get a comma.
        boolean object = false;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                sb.append(object ? ',' : '{');
                object = true;
                quote(n.getLocalName(), sb);
                sb.append(':');
                // Recursion nests objects: an instance with children city Paris and n 2 gives
                // {"city":"Paris","n":"2"}; text between child elements is dropped.
                toLiteral((Element) n, sb);
            }
        }
        // A leaf's trimmed text is always quoted, so a number stays a string.
        if (object)
            sb.append('}');
        else
            quote(e.getTextContent().trim(), sb);
    }

    private static void quote(String s, StringBuffer sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only quotes, backslashes, newlines and carriage returns are escaped; every other
            // character is copied unchanged.
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c == '\r')
                sb.append("\\r");
            else
                sb.append(c);
        }
        sb.append('"');
    }
}
