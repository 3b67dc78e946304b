/* Stand-in for the VoiceXML interpreter's service API: the facts of a recording. */
package com.ibm.vxi.srvc.aud;

/**
 * Duration (ms) and size (bytes) of a recording, and whether it hit maxtime.
 */
public class RecordInfo {
    private long duration;
    private long size;
    private boolean maxtimeReached;

    public RecordInfo(long duration, long size, boolean maxtimeReached) {
        this.duration = duration;
        this.size = size;
        this.maxtimeReached = maxtimeReached;
    }

    public long getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    public boolean isMaxtimeReached() {
        return maxtimeReached;
    }
}
