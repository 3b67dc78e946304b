package com.ibm.voice.server.vc.core;

import java.util.EventListener;
import java.util.Locale;

/**
 * Placeholder for SSML markup. Joined outputs go into its SSML document; a locale change of
 * joined SSML starts another document.
 */
final class SSMLOutput extends TTSOutput {
    /**
     * Type code 64 marks SSML output.
     */
    SSMLOutput(Locale locale, String data, short bargeinType, EventListener listener) {
        super(TYPE_SSML, bargeinType, listener, locale, data);
    }

    /**
     * Opens an SSML document in the locale's language; the caller closes it with </speak>.
     */
    static StringBuffer createSSMLDoc(Locale locale) {
        StringBuffer sb = new StringBuffer(256);

        sb.append("<?xml version=\"1.0\"?>\n");
        sb.append("<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xml:lang=\"");
        sb.append(MRCPContext._rfc1766(locale)).append("\">\n");

        return sb;
    }

    // Return one SSML document per run of locales, as TextOutput does
    Object render() {
        String[] msgs = new String[1];
        Locale currLocale = locale;
        int msgIdx = 0;
        StringBuffer msgBody = createSSMLDoc(locale);

        msgBody.append(data).append('\n');
        for (int i = 0; (joined != null) && (i < joined.length); i++) {
            switch (joined[i].getType()) {
            case TYPE_SSML:
                if (currLocale.equals(joined[i].locale))
                    msgBody.append(joined[i].data).append('\n');
                else {
                    currLocale = joined[i].locale;
                    msgBody.append("\n</speak>");
                    msgs[msgIdx++] = msgBody.toString();
                    String[] tmp = new String[msgIdx + 1];
                    System.arraycopy(msgs, 0, tmp, 0, msgIdx);
                    msgs = tmp;
                    msgBody = createSSMLDoc(currLocale);
                    msgBody.append(joined[i].data).append('\n');
                }
                break;
            case TYPE_TEXT:
                msgBody.append(((TextOutput) joined[i]).toMarkup());
                break;
            }
        }
        msgBody.append("\n</speak>");
        msgs[msgIdx] = msgBody.toString();

        return msgs;
    }
}
