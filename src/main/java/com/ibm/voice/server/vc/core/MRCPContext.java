package com.ibm.voice.server.vc.core;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.vc.VContainerI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The MRCP side of a voice container: its MRCP sessions, one per locale, and the per-turn
 * VoiceXML and vendor properties that shape the MRCP requests.
 */
abstract class MRCPContext extends VContainerI {

    protected MRCPContext() {
        sid = null;
        sessions = null;
        vxmlProps = null;
        vendorProps = null;
    }

    protected void _allocate() {
        sessions = new HashMap(3);
        vxmlProps = new HashMap(19);
    }

    protected void _deallocate() {
        sessions = null;
        vxmlProps = null;
        vendorProps = null;
    }

    /**
     * The sessions are dropped; MRCPPlatform closes them first.
     */
    protected void _reset() {
        sessions.clear();
        vxmlProps.clear();
        vendorProps = null;
    }

    /**
     * @return every session of this context, or null when there is none.
     */
    Session[] getSessions() {
        if (sessions.isEmpty()) {
            return null;
        }

        return (Session[]) sessions.values().toArray(new Session[sessions.size()]);
    }

    /**
     * One session serves both resources of a locale; it is created on first use.
     *
     * @param resource 0 synthesizer, 1 recognizer
     */
    Session getSession(int resource, Locale locale) throws IOException {
        String methodName = "getSession";
        Session session = (Session) sessions.get(locale);

        TRACER.entry(sid, className, methodName, new Integer(resource), locale);

        if (session == null) {
            session = new Session(this);
            sessions.put(locale, session);
        }

        TRACER.exit(sid, className, methodName, session);

        return session;
    }

    /**
     * Hands an MRCP event of the speech server to the platform.
     */
    public abstract void handleEvent(Message msg);

    /**
     * The per-turn VoiceXML property, else the configured default, else null.
     */
    String getProperty(String name) {
        String value = (String) vxmlProps.get(name);

        if (value == null) {
            value = Settings.get(VXML_SETTINGS_PREFIX + name);
        }

        return value;
    }

    boolean getPropertyAsBoolean(String name) {
        return Boolean.valueOf(getProperty(name)).booleanValue();
    }

    /**
     * The value of a RECOGNIZE header, taken from the VoiceXML property that defines it. For
     * example, no-input-timeout comes from timeout. Null leaves the header out.
     */
    String pMap(String header) {
        String property = (String) HEADER_PROPERTIES.get(header);

        return (property == null) ? null : getProperty(property);
    }

    /**
     * @return the media type of a SPEAK body: an SSML document or plain text.
     */
    String getMediaType(String text) {
        return (text.indexOf("<speak") > -1) ? SSML_MIME_TYPE : TEXT_MIME_TYPE;
    }

    /**
     * Builtin grammars are not fetched; they go to the server as a URI list.
     */
    static boolean isFetchableResource(String uri, String type) {
        return !uri.startsWith("builtin:");
    }

    /**
     * The status code of a response start line: "MRCP/1.0 id status state" or "RTSP/1.0 status
     * reason".
     */
    static int getStatusCode(String startLine) {
        StringTokenizer st = new StringTokenizer(startLine);

        if (st.nextToken().startsWith("MRCP")) {
            st.nextToken();
        }

        return Integer.parseInt(st.nextToken());
    }

    /**
     * @return the RFC 1766 tag of a locale, e.g. en-US.
     */
    static String _rfc1766(Locale locale) {
        StringBuffer sb = new StringBuffer(locale.getLanguage());

        if (locale.getCountry().length() > 0) {
            sb.append('-').append(locale.getCountry());
        }

        return sb.toString();
    }

    /**
     * @return the session name as a file name segment: characters other than letters, digits,
     *         '.', '-' and '_' become '_'.
     */
    static String OSIDP(String name) {
        StringBuffer sb = new StringBuffer(String.valueOf(name));

        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);

            if (!Character.isLetterOrDigit(c) && (c != '.') && (c != '-') && (c != '_')) {
                sb.setCharAt(i, '_');
            }
        }

        return sb.toString();
    }

    // fields
    private static final String className = "MRCPContext";
    private static final String VXML_SETTINGS_PREFIX = "com.ibm.voice.server.vc.vxml.";
    private static final String SSML_MIME_TYPE = "application/synthesis+ssml";
    private static final String TEXT_MIME_TYPE = "text/plain";
    private static final HashMap HEADER_PROPERTIES = new HashMap(19);

    static final ITracer TRACER = LogFactory.createTracer("com.ibm.voice.server.vc", "com.ibm.voice.server.vc.core");
    static final ILogger LOGGER = LogFactory.createLogger("com.ibm.voice.server.vc", "com.ibm.voice.server.vc.core",
            "MRCP");

    static {
        HEADER_PROPERTIES.put("sensitivity-level", "sensitivity");
        HEADER_PROPERTIES.put("speed-vs-accuracy", "speedvsaccuracy");
        HEADER_PROPERTIES.put("n-best-list-length", "maxnbest");
        HEADER_PROPERTIES.put("no-input-timeout", "timeout");
        HEADER_PROPERTIES.put("recognition-timeout", "maxspeechtimeout");
        HEADER_PROPERTIES.put("save-waveform", "recordutterance");
        HEADER_PROPERTIES.put("speech-complete-timeout", "completetimeout");
        HEADER_PROPERTIES.put("speech-incomplete-timeout", "incompletetimeout");
        HEADER_PROPERTIES.put("dtmf-interdigit-timeout", "interdigittimeout");
        HEADER_PROPERTIES.put("dtmf-term-char", "termchar");
        HEADER_PROPERTIES.put("dtmf-term-timeout", "termtimeout");
        HEADER_PROPERTIES.put("confidence-threshold", "confidencelevel");
    }

    /** the session name, from the container property CC_sessionid */
    protected String sid;
    /** VoiceXML properties of the current turn */
    protected Map vxmlProps;
    /** vendor (dotted name) properties of the current turn; null until one is set */
    protected Map vendorProps;
    private HashMap sessions;
}
