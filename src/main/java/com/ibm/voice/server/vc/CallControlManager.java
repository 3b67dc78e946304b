package com.ibm.voice.server.vc;

import java.net.URI;
import java.util.EventListener;
import java.util.HashMap;

/**
 * This provides access to the call connect logic.  Instances of this class
 * are tied to a "live" telephony leg.
 *
 */
public interface CallControlManager
{

  /**
   * Transfer type <code>BLIND</code>.
   */
  static final int TYPE_TRANSFER_BLIND = 52;

  /**
   * Transfer type <code>BRIDGE</code>.
   */
  static final int TYPE_TRANSFER_BRIDGE = 53;

  /**
   * Transfer type <code>CONSULTATION</code>.
   */
  static final int TYPE_TRANSFER_CONSULTATION = 54;

  /**
   * Set the input to the object, which typically sends audio to the remote
   * end.
   * @param audioInURI        the URI of the media stream.
   */
  void setMediaInputURI(URI audioInURI);

  /**
   * Get the output from the object, which typically receives audio from
   * the remote end.
   * @return the media output URI.
   */
  URI getMediaOutputURI();


  /**
   * Transfer the call to the destination.
   * @param destination           the destination URI (a tel URI or SIP URI).
   * @param transferType          the transfer type; this must be one of
   *                              {@link #TYPE_TRANSFER_BLIND},
   *                              {@link #TYPE_TRANSFER_BRIDGE} or
   *                              {@link #TYPE_TRANSFER_CONSULTATION}
   * @param connectTimeoutMs      the connect timeout (ms).
   * @param maxTimeoutMs          the maximum call duration (ms).
   * @param headers               a string representing the headers to send
   *                              with the invite, or null.
   * @exception CallNotConnectedError
   *                              if the call is not connected at the time
   *                              this method is called.
   */
  void transfer(String destination, int transferType, long connectTimeoutMs,
    long maxTimeoutMs, String headers)
    throws CallNotConnectedError;

  
  /**
   * Close the terminating call leg, e. g. after disconnection.
   * 
   * @param headers map of hangup header name to value
   * @throws CallNotConnectedError if the call has not been connected.
   */
  void disconnect(HashMap headers) throws CallNotConnectedError;

  /**
   * Set the hangup listener.  The listener will be called when the terminating
   * call leg has been dropped.
   * @param listener              the listener.
   */
  void setHangupListener(HangupListener listener);

  /**
   * Hangup listener.
   */
  static interface HangupListener extends EventListener
  {
    /**
     * Called when the call leg has been dropped, i.e. by the remote end.
     */
    void hangup();
  }
}
