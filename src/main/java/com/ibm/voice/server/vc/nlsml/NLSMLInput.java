package com.ibm.voice.server.vc.nlsml;

/**
 * The input element of an NLSML interpretation: what the caller said or keyed.
 */
public class NLSMLInput {
    public static final int MODE_SPEECH = 1;
    public static final int MODE_DTMF = 2;

    private final int mode;
    private final String content;
    private final float confidence;
    private final boolean nomatch;

    NLSMLInput(int mode, String content, float confidence, boolean nomatch) {
        this.mode = mode;
        this.content = content;
        this.confidence = confidence;
        this.nomatch = nomatch;
    }

    /**
     * @return MODE_SPEECH (mode "speech" or "voice", the default) or MODE_DTMF
     */
    public int getMode() {
        return mode;
    }

    /**
     * @return the words or digits, trimmed
     */
    public String getContent() {
        return content;
    }

    /**
     * @return the confidence, 0.0 to 1.0
     */
    public float getConfidence() {
        return confidence;
    }

    /**
     * @return true when the input holds a nomatch element
     */
    public boolean isNomatch() {
        return nomatch;
    }
}
