/* Stand-in for the VoiceXML interpreter's service API: a speech recognition result. */
package com.ibm.vxi.srvc.asr;

import java.util.EventObject;

/**
 * A recognition result. Ids: 1 match, 2 nomatch, 3 noinput, 4 too much speech.
 */
public class GrammarEvent extends EventObject {
    private static final Object NO_SOURCE = "recognizer";

    private int id;
    private String[] utterance;
    private float[] confidence;
    private String[] siScript;
    private Integer audioDuration;
    private Integer audioSize;
    private String audioURI;

    /**
     * A result that belongs to no grammar.
     */
    public GrammarEvent(int id) {
        this(NO_SOURCE, id, null, null, null);
    }

    /**
     * A result of the grammar source: n-best utterances, their confidences and semantic scripts.
     */
    public GrammarEvent(Object source, int id, String[] utterance, float[] confidence, String[] siScript) {
        super(source);
        this.id = id;
        this.utterance = utterance;
        this.confidence = confidence;
        this.siScript = siScript;
    }

    public int getId() {
        return id;
    }

    public String[] getUtterance() {
        return utterance;
    }

    public float[] getConfidence() {
        return confidence;
    }

    public String[] getSiScript() {
        return siScript;
    }

    public Integer getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(Integer duration) {
        audioDuration = duration;
    }

    public Integer getAudioSize() {
        return audioSize;
    }

    public void setAudioSize(Integer size) {
        audioSize = size;
    }

    public String getAudioURI() {
        return audioURI;
    }

    public void setAudioURI(String uri) {
        audioURI = uri;
    }
}
