package com.ibm.voice.server.vc;

import java.util.EventObject;
import java.util.List;

/**
 * The output of a dialog turn: its prompt texts and audio URIs, in order.
 */
public class TurnOutputEvent extends EventObject
{
  private final List outputQ;

  public TurnOutputEvent(Object source, List outputQ)
  {
    super(source);
    this.outputQ = outputQ;
  }

  public List getOutputQ()
  {
    return outputQ;
  }
}
