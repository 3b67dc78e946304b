package com.ibm.voice.server.vc.media;

import java.io.OutputStream;

/**
 * The G.711 mu-law filter: passes mu-law audio on and converts a-law audio, as its media type or WAV
 * header tells, to mu-law.
 */
public class G711ulawAudioFilterOutputStream extends G711OutputStream
{
    public G711ulawAudioFilterOutputStream(OutputStream out, String mediaType)
    {
        super(out, mediaType, 0);
    }
}
