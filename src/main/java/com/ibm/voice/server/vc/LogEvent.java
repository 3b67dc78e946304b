package com.ibm.voice.server.vc;

import java.util.EventObject;

/**
 * The text of a VoiceXML log element.
 */
public class LogEvent extends EventObject
{
  private final String logMessage;

  public LogEvent(Object source, String msg)
  {
    super(source);
    logMessage = msg;
  }

  public String getLogMessage()
  {
    return logMessage;
  }
}
