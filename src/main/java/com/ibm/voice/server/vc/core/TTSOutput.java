package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.tts.TextListener;

import java.util.EventListener;
import java.util.Locale;

/**
 * Output for the synthesizer: text or SSML. Adjacent TTS outputs of the same barge-in type are
 * joined into one SPEAK.
 */
abstract class TTSOutput extends Output {

    protected TTSOutput(short type, short barge, EventListener el, Locale l, Object data) {
        super(type, barge, el, l, data);
    }

    boolean isComparable(Output o) {
        return (o instanceof TTSOutput) && (o.getBargeinType() == getBargeinType());
    }

    /**
     * Tells this output's TextListener and those of the outputs joined to it.
     */
    void notifyEventListener(String marker, Long playPosition) {
        if (listener != null) {
            ((TextListener) listener).textPlayed(marker, playPosition);
        }

        if (joined != null) {
            for (int i = 0; i < joined.length; i++) {
                joined[i].notifyEventListener(marker, playPosition);
            }
        }
    }
}
