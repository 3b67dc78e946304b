package com.ibm.voice.server.vc.core;

/**
 * Output stopped by barge-in. The reason code tells which stream to stop: 1 none, 2 the
 * synthesizer, 3 the RTP player.
 */
final class BargeinOccurredException extends OutputStoppedException {
    private int reasonCode;

    BargeinOccurredException(int reasonCode) {
        super("Bargein:" + reasonCode);
        this.reasonCode = reasonCode;
    }

    int getReasonCode() {
        return reasonCode;
    }
}
