package com.ibm.voice.server.vc.media;

import java.io.InputStream;

/**
 * The G.711 mu-law filter: passes mu-law audio on and converts a-law audio, as its media type or WAV
 * header tells, to mu-law.
 */
public class G711ulawAudioFilterInputStream extends G711InputStream
{
    public G711ulawAudioFilterInputStream(InputStream in, String mediaType)
    {
        super(in, mediaType, 0);
    }
}
