package com.ibm.voice.server.vc;

/**
 * This is thrown when an operation is not valid in the current state of the
 * container.
 */
public class VContainerStateError extends RuntimeException
{
  public VContainerStateError()
  {
    super();
  }

  public VContainerStateError(String msg)
  {
    super(msg);
  }

  public VContainerStateError(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public VContainerStateError(Throwable cause)
  {
    super(cause);
  }
}
