/* Stand-in for the VoiceXML interpreter's service API: an audio play or record event. */
package com.ibm.vxi.srvc.aud;

import com.ibm.vxi.srvc.Service;

import java.util.EventObject;

/**
 * Ids: 2 played, 5 recorded, 6 recording cancelled, 7 no input.
 */
public class AudEvent extends EventObject {
    private int id;
    private String uri;
    private RecordInfo info;

    public AudEvent(Service source, int id, String uri, RecordInfo info) {
        super(source);
        this.id = id;
        this.uri = uri;
        this.info = info;
    }

    public int getId() {
        return id;
    }

    public String getURI() {
        return uri;
    }

    public RecordInfo getRecordInfo() {
        return info;
    }
}
