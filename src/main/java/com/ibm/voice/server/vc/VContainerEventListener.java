package com.ibm.voice.server.vc;

import com.ibm.vxi.vxmlev.BreakpointEv;
import com.ibm.vxi.vxmlev.DocumentEv;

import java.util.EventListener;

/**
 * Receives the events of a voice container: its state changes, the browser
 * start and stop, documents, turns, log messages and breakpoints.
 */
public interface VContainerEventListener extends EventListener
{
  /** A dialog ended with an error; the event holds it. */
  void containerError(ContainerStateEvent cse);

  void containerAllocated(ContainerStateEvent cse);

  void containerDeallocated(ContainerStateEvent cse);

  void containerProcessing(ContainerStateEvent cse);

  void containerStopped(ContainerStateEvent cse);

  void browserStarted();

  void browserStopped();

  void documentLoaded(DocumentEv event);

  void documentUnloaded(DocumentEv event);

  /** The prompts of a turn, before the turn. */
  void output(TurnOutputEvent oe);

  /** The result of an input turn. */
  void input(TurnInputEvent ie);

  /** A message of a VoiceXML log element. */
  void log(LogEvent le);

  void breakpoint(BreakpointEv ev);
}
