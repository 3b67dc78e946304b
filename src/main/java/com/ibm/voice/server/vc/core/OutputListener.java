package com.ibm.voice.server.vc.core;

/**
 * Called back as the platform works through the output queue.
 */
interface OutputListener {
    /** The output is next to be rendered. */
    void outputSelected(Output o);

    /** The output has been handed to the synthesizer or the RTP player. */
    void outputQueued(Output o);

    /** The output has finished playing. */
    void outputCompleted(Output o);
}
