package com.ibm.voice.server.vc.media;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * Base of the codec filters that write audio of a media type to another stream.
 */
public abstract class AudioFilterOutputStream extends FilterOutputStream
{
    protected AudioFilterOutputStream(OutputStream out, String mediaType)
    {
        super(out);
    }
}
