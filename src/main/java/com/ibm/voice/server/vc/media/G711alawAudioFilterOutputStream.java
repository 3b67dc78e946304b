package com.ibm.voice.server.vc.media;

import java.io.OutputStream;

/**
 * The G.711 a-law filter: passes a-law audio on and converts mu-law audio, as its media type or WAV
 * header tells, to a-law.
 */
public class G711alawAudioFilterOutputStream extends G711OutputStream
{
    public G711alawAudioFilterOutputStream(OutputStream out, String mediaType)
    {
        super(out, mediaType, 1);
    }
}
