package com.ibm.voice.server.vc.media;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Base of the codec filters that read audio of a media type from another stream.
 */
public abstract class AudioFilterInputStream extends FilterInputStream
{
    protected AudioFilterInputStream(InputStream in, String mediaType)
    {
        super(in);
    }
}
