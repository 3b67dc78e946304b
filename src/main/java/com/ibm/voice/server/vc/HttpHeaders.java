package com.ibm.voice.server.vc;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP headers that came with an uploaded VoiceXML document, by name.
 */
public class HttpHeaders extends HashMap
{
  public HttpHeaders(Map headers)
  {
    super(headers);
  }
}
