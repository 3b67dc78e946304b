package com.ibm.voice.server.vc;

import com.ibm.voice.server.vc.core.VContainer;
import com.ibm.vxi.intp.FeatureDescriptor;
import com.ibm.vxi.intp.PropertyDescriptor;

import java.io.InputStream;
import java.util.Map;

/**
 * The voice container interface.  This provides the capabilities of the voice
 * container, TTS and ASR services without dependencies on a particular 
 * call control implementation.
 *
 */
public abstract class VContainerI
{
  /**
   * Container allocated.
   */
  public static final long ALLOCATED = 0x01;
  
  /**
   * Container processing.
   */
  public static final long PROCESSING = 0x04;
  
  /**
   * Container stopped.
   */
  public static final long STOPPED = 0x10;

  /**
   * Container deallocated, i.e. disconnected from the call.
   */
  public static final long DEALLOCATED = 0x40;

  /** 
   * HTTP request method type to indicate that the URL should be submitted 
   * via "GET"
   */
  public static final short METHOD_GET = 0;
  
  /** 
   * "POST" method type to indicate that the URL should be posted to the 
   * server via "POST"
   */
  public static final short METHOD_POST = 1;
  
  /** Voice container property sessionID for Control Channels */
  public static final String CC_SESSION_ID = "CC_sessionid";
  
  /**
   * Ensure only subclasses can be constructed.
   */
  protected VContainerI()
  {
  }

  /**
   * Allocate the voice container.
   * @throws VContainerException if allocation fails.
   */
  public abstract void allocate() 
    throws VContainerException;

  /**
   * Deallocate the voice container.
   * @throws VContainerException if deallocation fails.
   */
  public abstract void deallocate()
    throws VContainerException;
  
  /**
   * Set the feature descriptor on this container implementation.
   * <p>
   * Feature descriptors are only effective after allocation
   * and before the method call to start processing a dialog.
   * <p>
   * A feature descriptor supersedes any VXML property being declared
   * in a VXML document during dialog execution.
   * @param features descriptor of default/mandatory features on this container
   * @exception VContainerStateError if operation invoked while
   * a VXML document is running.
   */
  public abstract void setFeatureDescriptor(FeatureDescriptor features)
    throws VContainerStateError;

  /**
   * Set the property descriptor on this container implementation
   * <p>
   * A Property descriptor passes the resource information needed to create
   * the required Text-To-Speech and Automatic Speech Recognition engines.
   * One container cannot access multiple resources of either type.
   * <p>
   * A property descriptor supersedes any VXML property being declared
   * in a VXML document during dialog execution.
   * <p>
   * The property descriptor is only active before the execution
   * of a VXML document on this container.
   * @param prop descriptor of default/mandatory features on this container
   * @exception VContainerStateError if operation invoked while
   * a VXML document is running.
   */
  public abstract void setPropertyDescriptor(PropertyDescriptor prop)
    throws VContainerStateError;
  
  /**
   * Set the Session Properties on the container implementation
   * <p>
   * Session Properties includes resource information needed to create
   * the required Text-To-Speech and Automatic Speech Recognition engines,
   * session ids, user ids, etc.
   * <p>
   * Sesssion Properties supersedes any VXML property being declared
   * in a VXML document during dialog execution.
   * <p>
   * The Session Properties descriptor is only active before
   * the execution of a VXML document on this container.
   * @param sessProp descriptor of Session Properties such as UUID, Channel Id,
   * User Id, External Data,Cookie data, HTTP Authentication User Id,
   * User Agent string, etc for use during the sessions life
   * @exception VContainerStateError if operation invoked while
   * a VXML document is running.
   */
  public abstract void setContainerProperties(Map sessProp)
    throws VContainerStateError;
    
  /**
   * Set the focus on a particular form item. This method is used in addtion
   * to the usual state transitions of VXML to provide a mechanism to specify
   * javascript as the "focus" attribute of a field
   * @param focusJS javaScript 
   */
  public abstract void setFocus(String focusJS);

  /**
   * Cancel any ongoing dialog execution. If called from the same thread
   * that invoked {@link #dialogRun()}, this has essentially 
   * no effect, it is simply a sequencing point indicating that the
   * dialog should exit.  Called from a different thread, this can 
   * effectively abort a dialog as long as it's in the RUNNING state,
   * but cannot abort a dialog that is in the PROCESSING or STOPPED states.
   * @param force whether the cancel should terminate the run method immediately
   */
  public abstract void cancel(boolean force);

  /**
   * Add a listener for voice container events.
   * @param listener              the listener.
   */
  public abstract void addEventListener(VContainerEventListener listener);

  /**
   * Remove a listener.
   * @param listener              the listener.
   */
  public abstract void removeEventListener(VContainerEventListener listener);

  /**
   * Set the call control manager.  Call {@link #dialogInit(String,String,Map,
   * short)} and {@link #dialogRun() dialogRun} to use the call control
   * manager to run a dialog.
   * After the voice container has run the call will be disconnected using
   * {@link CallControlManager#disconnect(java.util.HashMap)}.
   * @param ccm                     the call control manager.
   * @exception VContainerStateError
   *                                if container is not in allocated state.
   */
  public abstract void setCallControlManager(CallControlManager ccm)
    throws VContainerStateError;

  /**
   * Initialize a dialog which will be run using the call control manager.
   * This will execute using a separate thread to allow other initialization 
   * to occur concurrently.
   * @param location                    URL object of VXML doc
   * @param initVars                    string representing the initial
   *                                    variables to the dialog.
   * @param vxmlparams                  Map containing VXML query parameters
   *                                    converted by the query definition and 
   *                                    type mappings, indexed by parameter 
   *                                    name.
   * @param method                      the dialog request method, either 
   *                                    {@link #METHOD_GET} or 
   *                                    {@link #METHOD_POST}.
   * @exception VContainerStateError    if container not in alloc state.
   * @exception VContainerTypeMismatchException
   *                                    if type of parameter is incompatible.
   * @exception VContainerException 
   *                                    if there is some more general container
   *                                    exception.
   */
  public abstract void dialogInit(String location,
                                  String initVars,
                                  Map vxmlparams, 
                                  short method)
    throws VContainerStateError, 
           VContainerTypeMismatchException,
           VContainerException;

  /**
   * Initialize a dialog which has a VoiceXML document uploaded as a 
   * separate content request.
   * @param sessionID                   the sessionID.
   * @param vxmlDocument                the VoiceXML document.
   * @param dialogparams                an object containing Call Control
   *                                    required initialization data or null.
   * @param initVariables               a Map of variables used to set
   *                                    variables in the VoiceXML documents 
   *                                    starting tag.
   * @exception VContainerStateError    if container not in alloc state.
   * @exception VContainerException 
   *                                    if there is some more general container
   *                                    exception.
   */
  public abstract void dialogInit(String sessionID, InputStream vxmlDocument,
                                  HttpHeaders dialogparams, Map initVariables)
    throws VContainerStateError, VContainerException;

  /**
   * Run dialog previously initialized via {@link 
   * #dialogInit(String,String,Map,short)}.  This will block waiting for the
   * dialog to complete then return the result map.
   * After dialog completion the voice container will hang up the call.
   * @return map of result variables, indexed by name.
   * @exception VContainerStateError
   *                                if container is not in allocated state.
   * @exception VContainerException 
   *                                if there is some more general container
   *                                exception.
   */
  public abstract Map dialogRun() 
    throws VContainerStateError, VContainerException;

  /**
   * Get state of container.
   * @return current state.
   */
  public abstract long getState();
  
  /**
   * Wait for state change in container.
   * @param desiredState            state change to wait for.
   * @exception InterruptedException
   *                                if thread is interrupted.
   * @exception IllegalArgumentException
   *                                if desired state not reachable.
   */
  public abstract void waitState(long desiredState)
    throws InterruptedException, IllegalArgumentException;
  
  /**
   * Returns <code>true</code> if the desired state is achieved or has
   * already been passed.  FSM typically only goes forward, so if 
   * processing state has been achieved, the call will return true at
   * any time in the future.  <code>false</code> is returned if the 
   * desired state isn't yet reached, and can never be reached.  
   * For instance, <code>false</code> would be returned for the 
   * ALLOCATED state if in state processing.  This would not change 
   * unless deallocated followed by an allocation.
   * @param desiredState            state to test.
   * @return <code>true</code> if desired state has been achieved or
   *         has been passed, <code>false</code> otherwise.
   * @exception IllegalArgumentException
   *                                if desired state not reachable.
   */
  public abstract boolean testState(long desiredState)
    throws IllegalArgumentException;

  /**
   * Create a new voice container implementation instance.
   * @return container instance.
   */
  public final static VContainerI createVoiceContainer()
  {
    // Each call builds a new core VContainer; no instance is cached or shared between calls, so
    // every telephony leg gets its own container. The abstract type is returned so callers depend
    // only on this API and not on the core package. The state constants above are distinct single
    // bits in rising order (ALLOCATED 0x01, PROCESSING 0x04, STOPPED 0x10, DEALLOCATED 0x40). This
    // matches the forward-only order that testState relies on, where a later state counts as
    // having passed an earlier one.
    return new VContainer();
  }
  
}
