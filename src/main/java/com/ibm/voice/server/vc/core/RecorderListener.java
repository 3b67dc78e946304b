package com.ibm.voice.server.vc.core;

import com.ibm.voice.server.vc.media.RTPRecorderListener;

/**
 * Collects the outcome of one recording. MRCPPlatform.record() waits on this object until
 * recorderStopped notifies it.
 */
final class RecorderListener implements RTPRecorderListener {
    private static final String className = "RecorderListener";

    private String sid;
    /** recording length in bytes */
    long size;
    /** recording length in ms: 8 bytes a ms for G.711 */
    long duration;
    boolean noinput;
    /** the terminating DTMF key, (char) 0x80 when none */
    char dtmfterm;

    RecorderListener(String sid) {
        this.sid = sid;
        recorderStarted();
    }

    public synchronized void recorderStarted() {
        size = 0L;
        duration = 0L;
        noinput = false;
        dtmfterm = (char) 0x80;
    }

    public synchronized void recorderStopped(long size) {
        String methodName = "recorderStopped";
        MRCPContext.TRACER.entry(sid, className, methodName, new Long(size));

        this.size = size;
        duration = size / 8;
        notify();

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    public synchronized void noinput(long timeout) {
        noinput = true;
    }

    public synchronized void dtmfReceived(char digit) {
        dtmfterm = digit;
    }
}
