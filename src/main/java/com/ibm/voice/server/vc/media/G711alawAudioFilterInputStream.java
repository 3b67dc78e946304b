package com.ibm.voice.server.vc.media;

import java.io.InputStream;

/**
 * The G.711 a-law filter: passes a-law audio on and converts mu-law audio, as its media type or WAV
 * header tells, to a-law.
 */
public class G711alawAudioFilterInputStream extends G711InputStream
{
    public G711alawAudioFilterInputStream(InputStream in, String mediaType)
    {
        super(in, mediaType, 1);
    }
}
