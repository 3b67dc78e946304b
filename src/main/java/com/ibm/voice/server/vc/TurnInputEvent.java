package com.ibm.voice.server.vc;

import java.util.EventObject;
import java.util.List;

/**
 * The input of a dialog turn: the active grammars and the recognition results.
 */
public class TurnInputEvent extends EventObject
{
  private final List grammars;
  private final List results;
  private final boolean accepted;

  public TurnInputEvent(Object source, List grammars, List results, boolean accepted)
  {
    super(source);
    this.grammars = grammars;
    this.results = results;
    this.accepted = accepted;
  }

  public List getGrammars()
  {
    return grammars;
  }

  /**
   * @return null for no input, an empty list for no match, else the results
   */
  public List getResults()
  {
    return results;
  }

  /**
   * @return whether the results were accepted as a match
   */
  public boolean isAccepted()
  {
    return accepted;
  }
}
