package com.ibm.voice.server.vc;

import java.util.EventObject;

/**
 * A state change of a voice container, with the error that caused it, if any.
 */
public class ContainerStateEvent extends EventObject
{
  private final Throwable throwable;

  public ContainerStateEvent(Object source, Throwable t)
  {
    super(source);
    throwable = t;
  }

  /**
   * @return the error, or null
   */
  public Throwable getThrowable()
  {
    return throwable;
  }
}
