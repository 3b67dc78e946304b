package com.ibm.voice.server.vc.media;

/**
 * Told by RTPPlayer when a play request has been sent.
 */
public interface RTPPlayerListener
{
    /**
     * @param reqId the id given to RTPPlayer.play
     */
    void audioOutputComplete(long reqId);
}
