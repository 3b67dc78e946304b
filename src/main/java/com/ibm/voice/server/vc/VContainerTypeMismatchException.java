package com.ibm.voice.server.vc;

/**
 * A dialog parameter has a type the container cannot use.
 */
public class VContainerTypeMismatchException extends VContainerException
{
  public VContainerTypeMismatchException(String msg)
  {
    super(msg, null);
  }
}
