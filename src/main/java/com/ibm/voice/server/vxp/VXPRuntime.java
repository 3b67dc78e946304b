package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.pool.PoolableObject;
import com.ibm.voice.server.vc.CallControlManager;
import com.ibm.voice.server.vc.CallNotConnectedError;
import com.ibm.voice.server.vc.ContainerStateEvent;
import com.ibm.voice.server.vc.HttpHeaders;
import com.ibm.voice.server.vc.LogEvent;
import com.ibm.voice.server.vc.TurnInputEvent;
import com.ibm.voice.server.vc.TurnOutputEvent;
import com.ibm.voice.server.vc.VContainerEventListener;
import com.ibm.voice.server.vc.VContainerException;
import com.ibm.voice.server.vc.VContainerI;
import com.ibm.voice.server.vc.VContainerStateError;
import com.ibm.vxi.vxmlev.BreakpointEv;
import com.ibm.vxi.vxmlev.DocumentEv;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Central class used to own and interface to VContainer.
 */
public class VXPRuntime implements CallControlManager,
        VContainerEventListener, PoolableObject {
    /** Class name used for RAS trace */
    private static final String CN = "VXPRuntime";
    /** Instance of VContainer */
    private VContainerI vcont = null;
    /** used to pass properties to VContainer */
	private HashMap vcontProps = new HashMap();
    /** hangup listener registered by VContainer */
    private CallControlManager.HangupListener vcontHup = null;
    /** internal Object used to synchronize transfer operation */
    private Object transferLock = null;
    /** includes run-time configuration info */
    private Config config = new Config();
    /** stores session info provided in setSession */
    private VSession session = null;
    /** document info provided in setSession */
    private DocumentInfo docInfo = null;
    /** Correlation ID, from the session call ID */
    protected String CID = null;
    /** current listener, capable of receiving events from VXP */
    protected VXPListener listener = null;
    /** current thread, one of instances of PrepareWorker or RunWorker or null */
    private VXPWorker vxmlTask = null;
    private static final int IDLE = 0;
    private static final int PREPARING = 1;
    private static final int PREPARED = 2;
    private static final int RUNNING = 3;
    private static final int CANCELING = 4;
    /** for trace */
    static final String[] STATES = { "idle", "preparing", "prepared",
                                      "running", "canceling" };
    /** current state */
    private int state = IDLE;
    /** Lock object to synchronize state operations */
    private Object stateLock = new Object();

    /**
     * Constructor.  Allocates class resources.
     */
    public VXPRuntime() {
        // create VContainer and set properties
        final String MN = "<init>";
        // A failure is logged and thrown on, so no instance is created without an allocated
        // container.
        try {
            vcont = VContainerI.createVoiceContainer();
            vcont.setPropertyDescriptor(config.getPropertyDescriptor());
            vcont.setFeatureDescriptor(config.getFeatureDescriptor());
            // The listener is added before allocate() so that events raised during allocation
            // reach this object.
            vcont.addEventListener(this);
            vcont.allocate();
        } catch (VContainerException vce) {
            RAS.err(null, CN, MN, "CWVVX0003E", vce);
            throw new VContainerStateError(vce.getMessage(), vce);
        } catch (VContainerStateError cse) {
            RAS.err(null, CN, MN, "CWVVX0003E", cse);
            throw cse;
        }
    }
   
	public void objInit() {
	  // A container in an unexpected state is only logged; the object is still handed out.
	  if( ! vcont.testState(VContainerI.STOPPED))
	    RAS.l1( CID,CN,"objInit", "ERROR: VContainer state is not stopped: "+vcont.getState() );
	}

	public void objReturned() {
	    if( ! vcont.testState(VContainerI.STOPPED))
	    	RAS.l1( CID,CN,"objReturned", "ERROR: vcont state is not stopped: "+vcont.getState() );
    }
	
	public void objDiscarded() {
		// The session is cleared first. vcont is set to null even when deallocate fails, so a
		// discarded instance never reuses it.
		resetSession();
		if ( vcont != null ) {
			try {
				vcont.deallocate();
			} catch (VContainerException e) {
				RAS.err(null, CN, "deallocate", "CWVVX0004E", e);
			} finally {
				vcont = null;
			}
		}
	}

    /**
     * Set the listener, reseting any registered one.
     *
     * @param newListener listener now handling interface from VXP to external world
     */
	public void setListener(VXPListener newListener) {
		if (RAS.isL3())
			RAS.l3(CID, CN, "setListener", "listener=" + 
					(newListener==null ? 0 : newListener.hashCode()));
		listener = newListener;
	}

    /**
     * queries current state
     * @return current state
     */
	final int getState() {
		return state;
	}

    /**
     * initializes session properties
     */
	protected void setSession(VSession vSess, DocumentInfo dInfo) {
		session = vSess;
		docInfo = dInfo;
		// vSess must not be null. Its call ID becomes both the trace correlation ID and the
		// container's CC_sessionid property.
		CID = vSess.getCallID();
		vcontProps.put("CC_sessionid", CID);
		vcont.setContainerProperties(vcontProps);
		if (RAS.isL3()) {
			StringBuffer sb = new StringBuffer("VSession=[").append(session);
			sb.append("] Document=[").append(docInfo).append(']');
			RAS.l3(CID, CN, "setSession", sb.toString());
		}
	}

    /**
     * Resets internal members
     */
	protected void resetSession() {
		session = null;
		docInfo = null;
		CID = null;
		state = IDLE;
		vcontProps.remove("CC_sessionid");
		// CID has already been cleared, so this trace entry carries no correlation ID.
		RAS.l3(CID, CN, "resetSession", "session reset");
	}
	
    private void dialogInit() throws VContainerException {
		InputStream inputStream = docInfo.getInputStream();
		// Without a stream the container loads the document from its URI. With a stream, headers
		// are wrapped only when present.
		if( inputStream == null ) 
			vcont.dialogInit( 
					docInfo.getURI() 
					, docInfo.getMediaType()
					, session.getSessionVars()
					, docInfo.getHttpMethod());
		else {
			Map httpH = docInfo.getHttpHeaders();
			vcont.dialogInit(
					docInfo.getURI()
					, inputStream 
					, httpH == null ? null : new HttpHeaders(httpH)
					, docInfo.getCookies() );
		}
    }

    /**
     * Prepares the document passed to the container by calling dialogInit
     * in a worker thread.
     * <br>Expected state when called is IDLE or PREPARED.
     */
	public void prepare(VSession vSess, DocumentInfo dInfo)
        throws VXPException, WorkException {
		final String MN = "prepare";
		RAS.enter(CID, CN, "prepare");
		synchronized (stateLock) {
			// A document may be prepared again from PREPARED. setSession then replaces the
			// previous session and document info.
			if ( state == IDLE || state == PREPARED ) {
				state = PREPARING;
			} else {
				RAS.err(CID, CN, MN, "CWVVX0006E", STATES[state]);
				throw new VXPException(
						"prepare failed, state=" + STATES[state]);
			}
		}
		try {
			// call prepare method in thread
			setSession(vSess, dInfo);
			vxmlTask = new PrepareWorker();
			vxmlTask.start();
		} catch (WorkException e) {
			RAS.err(CID, CN, MN, "CWVVX00005E", e, e);
			// A worker that could not be scheduled leaves no session behind, and prepare or run
			// may be called again.
			synchronized (stateLock) {
				resetSession();
				state = IDLE;
			}
			throw e;
		}
		RAS.exit(CID, CN, "prepare");
	}
	
    /**
     * Start engine. If the state is PREPARED, the document has already been
     * prepared by an earlier call to prepare.<br>
     * If the state is IDLE, a document must be provided; it is then
     * initialized by the run worker before running.
     * 
     * @param vSess provides session properties collected by voice channel
     * @param dInfo provides document information to be processed by VContainer
     * @throws VXPException if no document has been provided or prepared, or the state does not allow running
     * @throws WorkException if internal scheduler raises (something gone severly wrong)
     */
	public void run(VSession vSess, DocumentInfo dInfo) throws VXPException,
			WorkException {
		final String MN = "run";
		RAS.enter(CID, CN, "run");
		synchronized (stateLock) {
			// PREPARED moves to RUNNING; IDLE with a document moves to PREPARING; IDLE without a
			// document, and every other state, is rejected.
			if ( state != IDLE || dInfo == null ) {
				if ( state == PREPARED ) {
					state = RUNNING;
				} else if ( state == IDLE && dInfo == null ) {
					RAS.l1( CID,CN,MN, "a document has not been provided or prepared");
					throw new VXPException("a document has not been provided or prepared");
				} else {
					RAS.err(CID, CN, MN, "CWVVX0012E", STATES[state]);
					throw new VXPException("run failed, state=" + STATES[state]);
				}
			} else {
			// state==IDLE && document provided => prepare for run
				state = PREPARING;
			}
		}
		if ( dInfo != null )
			setSession( vSess, dInfo );
		// This is registered before the worker starts, so transfer and disconnect requests from
		// the dialog reach this object.
		vcont.setCallControlManager(this);
		try {
			vxmlTask = new RunWorker();
			vxmlTask.start();
		} catch (WorkException e) {
			RAS.err(CID, CN, MN, "CWVVX00005E", e, e);
			synchronized (stateLock) {
				resetSession();
				state = IDLE;
			}
			throw e;
		}
		RAS.exit(CID, CN, "run");
	}

    /**
     * Cancel turn in progress and wait for the current task to terminate.
     */
	public synchronized void cancel() {
		final String MN = "cancel";
		RAS.enter(CID, CN, "cancel");
		synchronized (stateLock) {
			// Only an active prepare or run is cancelled; in any other state this call returns
			// without touching the container.
			if (state == PREPARING || state == RUNNING)
				state = CANCELING;
		}
		if (state == CANCELING) {
			RAS.l3(CID, CN, "cancel", "cancelling...");
			vcont.cancel( true );
            VXPWorker theTask = vxmlTask;
			if (theTask != null) {
				RAS.l3(CID, CN, "cancel", "waiting for task termination...");
				// The wait is bounded by the configured timeout. The state becomes IDLE afterwards
				// whether or not the worker has ended.
				theTask.join2(config.getCancelTimeout());
			}
			synchronized (stateLock) {
				state = IDLE;
			}
		}
		RAS.exit(CID, CN, "cancel");
	}

    /** 
     * signals an interface error.
     * <br>Accepted conditions: a listener is set and engine is not CANCELING.
     * @param cause first parameter of listener notification
     * @param addInfo second parameter (may be not used)
     */
    private void vxmlError(Throwable cause, String addInfo) {
        String errCode = "internal";
        VXPWorker task = vxmlTask;
        VXPListener vxpl = listener;
        // Errors are dropped while canceling, so a cancelled dialog does not also report a
        // failure.
        if ((vxpl != null) && (state != CANCELING)) {
            if (task != null) {
                // The code reflects the last worker started: "notprepared" for a PrepareWorker,
                // "notstarted" for any other worker, and "internal" when no worker has been
                // started.
                errCode = (task.getClass() == PrepareWorker.class ? "notprepared" : "notstarted");
            }
            vxmlError(vxpl, errCode, cause, addInfo);
        }
    }

    /**
     * notify listener of error.
     */
    protected void vxmlError(VXPListener vxpl, String code, Throwable cause, String addInfo) {
        vxpl.vxmlError(code, cause, addInfo);
    }

    protected void vxmlRunning(VXPListener vxpl) {
        vxpl.vxmlRunning();
    }

    protected void vxmlStopped(VXPListener vxpl, Map exitValues) {
        if ( RAS.isL1() )
            RAS.l1(CID, CN, "vxmlStopped", "exitValues="+exitValues);
        vxpl.vxmlStopped(exitValues);
    }

    /**
     * handlers for events reverse-posted to VXPRuntime
     * @param ev VXPevent to handle, support for transfer, hangup
     */
    public void handleEvent(VXPEvent ev) {
		final String MN = "handleEvent";
		RAS.enter(CID, CN, "handleEvent", ev);
		switch (ev.type) {
		// A hangup is passed to the listener the container registered through setHangupListener.
		case VXPEvent.DISCONNECT_HUP: // hangup
		    if ( vcontHup != null )
		        vcontHup.hangup();
		    else
		        RAS.l1( CID,CN,MN, "Hangup ignored, listener is not setup.");
			break;
		case VXPEvent.DISCONNECT_XFER: // transfer finished, release the waiting transfer
		case VXPEvent.XFER_COMPLETE:
			// The lock is read once, as the transfer may clear the field at any time.
			Object lock = transferLock;
			if (lock != null) {
				synchronized ( lock ) {
					// The second check skips the notify if the transfer has already finished and
					// cleared the field.
					if (transferLock != null)
						lock.notify();
				}
			}
			break;
		}
		RAS.exit(CID, CN, "handleEvent");
	}
	
    /**
     * forwards the disconnect to the listener, if any
     * @param args namelist passed to the listener
     * @exception CallNotConnectedError
     */
    public void disconnect(HashMap args)
            throws CallNotConnectedError {

        final String MN = "disconnect";
        RAS.enter(CID, CN, "disconnect", args);
        VXPListener lListener = listener;
        if ( lListener != null )
        	lListener.disconnect( args );
        RAS.exit(CID, CN, "disconnect");
    }

    /**
     * @param dest destination uri
     * @param type type of transfer
     * @param timeout timeout for connecting
     * @param maxtime max time of connection
     * @param aai aai information
     */
    public void transfer(String dest, int type, long timeout, long maxtime, String aai) 
              throws CallNotConnectedError {

        final String MN = "transfer";
        RAS.enter(CID, CN, "transfer");
        Object tmpTransferLock = new Object();
        // A new lock object is used for each transfer and published while its monitor is held, so
        // handleEvent cannot notify before wait() has released the monitor.
        synchronized( tmpTransferLock ) {
          transferLock = tmpTransferLock;
          VXPListener lListener = listener;
          if ( lListener != null )
        	lListener.transfer( dest, type, timeout, maxtime, aai );
        // Don't wait for a blind transfer to complete, nor for one no listener was told of
          if ( type != TYPE_TRANSFER_BLIND && lListener != null )
            try {
                transferLock.wait();
            } catch (InterruptedException ie) {
                // The interrupt is kept for the dialog thread's later waits.
                Thread.currentThread().interrupt();
            }
          // The field is cleared while the monitor is still held, so a later transfer-finished
          // event finds no lock and notifies nothing.
          transferLock = null;
        }    
        RAS.exit(CID, CN, "transfer");
    }

    /**
     * Forwards the media input URI to the listener, if any.
     */
    public void setMediaInputURI(URI uri) {
		if ( RAS.isL1() )
			RAS.l1(CID, CN, "setMediaInputURI", "uri="+uri);
		VXPListener lListener = listener;
    	if ( lListener != null )
    		lListener.setMediaInputURI(uri);
    }
    
    /**
     * @return media output URI stored in the session
     */
    public URI getMediaOutputURI() {
    	// This is valid only while a session is set; after resetSession the session is null.
    	return (URI) session.getProperty("mediaOutputUri");
    }
    
	/**
	 * Set the hangup listener, reseting any registered one.
	 */
	public void setHangupListener(CallControlManager.HangupListener hl) {
		vcontHup = hl;
	}
	
	//= VContainerEventListener methods
	
	/**
	 * notifies the listener of the container error
	 */
	public void containerError( ContainerStateEvent cse ) {
		// Routed through vxmlError, so container errors are dropped while canceling or when no
		// listener is set.
		vxmlError( cse.getThrowable(), null );
	}
	
	public void browserStarted() {}

	public void browserStopped() {}

	public void containerAllocated(ContainerStateEvent cse) {}

	public void containerDeallocated(ContainerStateEvent cse) {}

	public void containerProcessing(ContainerStateEvent cse) {
		 VXPListener lListener = listener;
		 if ( lListener != null )
			 vxmlRunning( lListener );
	}

	public void containerStopped(ContainerStateEvent cse) {}

	public void documentLoaded(DocumentEv event) {}

	public void documentUnloaded(DocumentEv event) {}

	public void output(TurnOutputEvent oe) {}

	public void input(TurnInputEvent ie) {}

	public void log(LogEvent le) {}

	public void breakpoint(BreakpointEv ev) {}
	
	//= end VContainerEventListener methods

	/**
	 * Handles call to VContainer's dialogInit() method
	 * while in PREPARING state.
	 */
	private final class PrepareWorker extends VXPWorker {
		static final String CN = "PrepareWorker$PrepareWorker";
		static final String MN = "runWork";

		/**
		 * Calls "dialogInit" on VContainer instance
		 */
		public void runWork() {
			RAS.enter(CID, CN, MN);
			VXPListener lListener = null;
			try {
				dialogInit();
				synchronized (stateLock) {
					// If cancel() has changed the state meanwhile, the worker neither moves to
					// PREPARED nor notifies the listener.
					if (state == PREPARING) {
						state = PREPARED;
						lListener = listener;
					}
				}
				if (lListener != null)
					listener.vxmlPrepared();
			} catch (Exception e) {
				// report the error unless the task was cancelled
				synchronized (stateLock) {
					// A failed prepare returns to IDLE before vxmlError is called, so the state
					// check there does not suppress the report.
					if (state == PREPARING) {
						RAS.err(CID, CN, MN, "CWVVX0001E", e);
						lListener = listener;
						state = IDLE;
						resetSession();
					} else if (state != CANCELING)
						RAS.log.exception(CID, 4L, CN,
								MN, e);
				}
				if (lListener != null)
					vxmlError(e, null);
			} catch (Throwable t) {
				// record not trapped error
				RAS.log.exception(CID, 4L, CN, MN,
						new Exception(t));
			}
			RAS.exit(CID, CN, MN);
		}

		public String getName() {
			return new StringBuffer("VXP.prepare.").append(CID).toString();
		}

	}

	/**
	 * Handles call to VContainer's <code>dialogInit</code> and
	 * <code>dialogRun</code>. <code>dialogInit</code> is invoked only in
	 * PREPARING state, <code>dialogRun</code> only in RUNNING state.
	 * The stopped handler is always notified at the end.
	 */
	private final class RunWorker extends VXPWorker {
		static final String CN = "VXPRuntime$RunWorker";
		static final String MN = "runWork";

        /**
		 * Initializes the document if needed, runs the dialog and
		 * notifies the listener when stopped.
		 */
		public void runWork() {
			RAS.enter(CID, CN, MN);
			Map exitvals = null;
			VXPListener lListener = null;

			try {
				// dialogInit runs only when run() was called in IDLE with a document. From
				// PREPARED the state is already RUNNING and the prepared document is used.
				if (state == PREPARING)
					dialogInit();
				synchronized (stateLock) {
					if (state == PREPARING)
						state = RUNNING;
				}
				if (state == RUNNING) {
					exitvals = vcont.dialogRun();
				}
			} catch (Exception e) {
				// report the error unless the task was cancelled
				synchronized (stateLock) {
					// Failures are reported only while PREPARING or RUNNING, and are silent during
					// a cancel.
					if ((state == PREPARING) || (state == RUNNING)) {
						RAS.err(CID, CN, MN, "CWVVX0002E", e);
						lListener = listener;
					} else if (state != CANCELING)
						RAS.log.exception(CID, 4L, CN, MN, e);
				}
				if (lListener != null)
						vxmlError(e, null);
			} catch (Throwable t) {
				// record not trapped error
				RAS.log.exception(CID, 4L, CN, MN,
						new Exception(t));
			} finally {
				// CANCELING is left untouched here because cancel() performs its own move to IDLE
				// after join2.
				synchronized (stateLock) {
					if (state != CANCELING)
						state = IDLE;
				}
				// The session is reset (state IDLE) before the listener hears of the stop, so a
				// host may tear the session down and the pool hand the runtime out at once.
				lListener = listener;
				resetSession();
				// The listener is notified of the stop on every path; exitvals stays null when
				// the dialog failed or never ran.
				if ( lListener != null )
					vxmlStopped( lListener, exitvals );
				RAS.exit(CID, CN, MN);
			}

		}

		public String getName() {
			return new StringBuffer("VXP.run.").append(CID).toString();
		}

	}

}
