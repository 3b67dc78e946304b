/*
 * Callbacks for one session's listener: the prepared, running and stopped stages of a VoiceXML
 * run, errors, disconnect and transfer requests, the media input URI, and info messages.
 */
package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;

import java.net.URI;
import java.util.Map;

public interface VXPListener {
    public void vxmlPrepared();
    public void vxmlRunning();
    public void vxmlStopped(Map answers);

    public void vxmlError(String method, Throwable cause, String addInfo);
    public void disconnect(Map param);
    public void transfer(String destination, int timeout, long connectTimer, long maxDuration, String addInfo);

    public void setMediaInputURI(URI mediaInputURI);
    public void info(VXMLEVMessage msg);
 }
