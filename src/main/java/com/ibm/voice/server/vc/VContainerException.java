package com.ibm.voice.server.vc;

/**
 * A voice container operation failed.
 */
public class VContainerException extends Exception
{
  public VContainerException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
