package com.ibm.voice.server.vc.media;

/**
 * Told by RTPRecorder what happens while it records.
 */
public interface RTPRecorderListener
{
    void recorderStarted();

    /**
     * @param size bytes in the recording
     */
    void recorderStopped(long size);

    /**
     * @param timeout the no-input timeout in ms that passed without audio
     */
    void noinput(long timeout);

    void dtmfReceived(char digit);
}
