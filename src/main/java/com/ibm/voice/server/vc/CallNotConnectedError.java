package com.ibm.voice.server.vc;

/**
 * This is thrown when an operation is not valid because the call is not
 * connected.
 *
 */
public class CallNotConnectedError extends VContainerStateError
{
  /**
   * Create an instance of this exception.
   */
  public CallNotConnectedError()
  {
    // Every constructor only passes its arguments to VContainerStateError, so a handler for that
    // state error also catches a call that is not connected.
    super();
  }

  /**
   * Create an instance of this exception.
   *
   * @param msg                   exception message.
   */
  public CallNotConnectedError(String msg)
  {
    super(msg);
  }

  /**
   * Create an instance of this exception wrapping a lower level cause.
   *
   * @param msg                   exception message.
   * @param cause                 lower level exception or error.
   */
  public CallNotConnectedError(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  /**
   * Create an instance of this exception wrapping a lower level cause.
   *
   * @param cause                 lower level exception or error.
   */
  public CallNotConnectedError(Throwable cause)
  {
    super(cause);
  }

}
