/*
 * Runs one VoiceXML dialog at a time on the inherited MRCP platform and reports its progress to
 * registered listeners. allocate moves the container to ALLOCATED. setCallControlManager and both
 * dialogInit forms then need the state to be ALLOCATED or STOPPED. dialogRun moves it to
 * PROCESSING, runs the interpreter, and always ends in STOPPED after disconnecting and resetting
 * the platform. Every state change goes through setState, which wakes the threads blocked in
 * waitState. The output and input turn overrides report each turn to the listeners before the
 * output plays and after the input completes.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.voice.server.vc.CallControlManager;
import com.ibm.voice.server.vc.ContainerStateEvent;
import com.ibm.voice.server.vc.HttpHeaders;
import com.ibm.voice.server.vc.LogEvent;
import com.ibm.voice.server.vc.TurnInputEvent;
import com.ibm.voice.server.vc.TurnOutputEvent;
import com.ibm.voice.server.vc.VContainerEventListener;
import com.ibm.voice.server.vc.VContainerException;
import com.ibm.voice.server.vc.VContainerStateError;
import com.ibm.voice.server.vc.VContainerTypeMismatchException;
import com.ibm.vxi.intp.CatchEvent;
import com.ibm.vxi.intp.FeatureDescriptor;
import com.ibm.vxi.intp.Interpreter;
import com.ibm.vxi.intp.PropertyDescriptor;
import com.ibm.vxi.srvc.NoResourceError;
import com.ibm.vxi.srvc.ServiceStateError;
import com.ibm.vxi.srvc.UnsupportedLanguageError;
import com.ibm.vxi.srvc.asr.GrammarEvent;
import com.ibm.vxi.srvc.tel.DTMFEvent;
import com.ibm.vxi.vxmlev.BreakpointEv;
import com.ibm.vxi.vxmlev.DocumentEv;
import com.ibm.vxi.vxmlev.VXMLEventListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The voice container: runs one VoiceXML dialog at a time on the MRCP platform for the call that
 * its call control manager holds, and reports its states and turns to its listeners.
 */
public class VContainer extends MRCPPlatform implements VXMLEventListener {

    /**
     * state starts at 0 and changes only through setState, so waitState callers block until
     * allocate or deallocate runs.
     */
    public VContainer() {
        super();
        state = 0L;
        stateLock = new Object();
        listeners = new ArrayList(3);
        features = null;
        properties = null;
        interpreter = null;
        isDisconnected = false;
    }

    public void allocate() throws VContainerException {
        String methodName = "allocate";
        MRCPContext.TRACER.entry(sid, className, methodName);

        // The platform work runs before the state changes, so a failing _allocate throws with the
        // state unchanged and no event fired.
        _allocate();
        setState(ALLOCATED);
        fire(FIRE_ALLOCATED, new ContainerStateEvent(this, null));

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    public void deallocate() throws VContainerException {
        String methodName = "deallocate";
        MRCPContext.TRACER.entry(sid, className, methodName);

        // As in allocate, a failing _deallocate leaves the state and the listeners untouched.
        _deallocate();
        setState(DEALLOCATED);
        fire(FIRE_DEALLOCATED, new ContainerStateEvent(this, null));

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    public void setFeatureDescriptor(FeatureDescriptor features) throws VContainerStateError {
        this.features = features;
    }

    public void setPropertyDescriptor(PropertyDescriptor properties) throws VContainerStateError {
        this.properties = properties;
    }

    /**
     * The properties are the session variables; CC_sessionid names the session.
     */
    public void setContainerProperties(Map sessProp) throws VContainerStateError {
        // The session id is read before registration, so the RAS log manager registers this
        // container under it; a map without the key leaves sid null.
        cntrConfig = sessProp;
        sid = (String) sessProp.get(CC_SESSION_ID);
        MRCPServiceMgrs.RASLogMgr.registerSession(sid, this);
    }

    public String getSessionVar(String name) {
        // Values are cast to String, so a session variable of another type fails here with a
        // ClassCastException.
        return (cntrConfig == null) ? null : (String) cntrConfig.get(name);
    }

    public HashMap getSessionVarExt() {
        // Returns a copy, so changes by the caller never reach cntrConfig; before
        // setContainerProperties it is an empty map.
        return (cntrConfig == null) ? new HashMap(1) : new HashMap(cntrConfig);
    }

    public void setFocus(String focusJS) {
        // Needs a prior dialogInit, which creates the interpreter.
        interpreter.setFocus(focusJS);
    }

    public void cancel(boolean force) {
        String methodName = "cancel";
        MRCPContext.TRACER.entry(sid, className, methodName, new Boolean(force));

        // Before the first dialogInit there is no interpreter, so only the platform's own cancel
        // runs.
        if (interpreter != null) {
            interpreter.cancel();
        }
        // The no-argument cancel is the inherited platform one, which this overload calls after
        // stopping the interpreter.
        cancel();

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    public void addEventListener(VContainerEventListener listener) {
        // The same lock guards the snapshot that fire takes, so a listener added during a fire is
        // called from the next fire on.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeEventListener(VContainerEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void setCallControlManager(CallControlManager ccm) throws VContainerStateError {
        // The call control manager can only change between dialogs, never while one is PROCESSING.
        checkState("setCallControlManager");
        _setCallControlManager(ccm);
    }

    public void dialogInit(String location, String initVars, Map vxmlparams, short method)
            throws VContainerStateError, VContainerTypeMismatchException, VContainerException {
        String methodName = "dialogInit";
        MRCPContext.TRACER.entry(sid, className, methodName, location);

        checkState(methodName);
        // Each dialogInit builds a fresh interpreter from the features and properties set so far;
        // setting them later affects only the next dialogInit.
        interpreter = new Interpreter(this, features, properties, this);
        try {
            // Any method value other than METHOD_POST loads the document without POST.
            interpreter.load(location, vxmlparams, method == METHOD_POST);
        } catch (CatchEvent ce) {
            // A failed load leaves the state as it was, since dialogInit never calls setState.
            throw new VContainerException(ce.toString(), ce);
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * sessionID is the document's base URI; initVariables become variables of the dialog.
     */
    public void dialogInit(String sessionID, InputStream vxmlDocument, HttpHeaders dialogparams, Map initVariables)
            throws VContainerStateError, VContainerException {
        String methodName = "dialogInit";
        MRCPContext.TRACER.entry(sid, className, methodName, sessionID);

        checkState(methodName);
        interpreter = new Interpreter(this, features, properties, this);
        try {
            // The document is read from the given stream, with sessionID as its base, rather than
            // fetched from a location.
            interpreter.load(sessionID, vxmlDocument, initVariables);
        } catch (CatchEvent ce) {
            throw new VContainerException(ce.toString(), ce);
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Runs the initialized dialog, then disconnects the call unless the dialog or the caller
     * already did, and resets the platform for the next call.
     *
     * @return the dialog's exit values, or null
     */
    public Map dialogRun() throws VContainerStateError, VContainerException {
        String methodName = "dialogRun";
        RuntimeException failure = null;
        MRCPContext.TRACER.entry(sid, className, methodName);

        checkState(methodName);
        // exitValue is cleared so that a run which sets none returns null rather than the previous
        // run's values.
        exitValue = null;
        // Cleared per run; disconnect and hangup set it again if the dialog or the caller ends the
        // call.
        isDisconnected = false;
        setState(PROCESSING);
        fire(FIRE_PROCESSING, new ContainerStateEvent(this, null));
        fire(FIRE_BROWSER_STARTED, null);

        try {
            // A CatchEvent is logged and reported as FIRE_ERROR but not rethrown, so dialogRun
            // then returns normally; a RuntimeException is kept and rethrown after cleanup.
            interpreter.run();
        } catch (CatchEvent ce) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, ce);
            fire(FIRE_ERROR, new ContainerStateEvent(this, ce));
        } catch (RuntimeException re) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, re);
            failure = re;
        } finally {
            // The call is disconnected here only when neither disconnect nor hangup ran during
            // this run, so it is not disconnected twice.
            if (!isDisconnected) {
                ccm.disconnect(new HashMap(1));
            }
            MRCPServiceMgrs.RASLogMgr.deregisterSession(sid);
            // The platform is reset before STOPPED is set, so a thread released by
            // waitState(STOPPED) finds it ready for the next call.
            _reset();
            setState(STOPPED);
            fire(FIRE_BROWSER_STOPPED, null);
            fire(FIRE_STOPPED, new ContainerStateEvent(this, null));
        }

        // Thrown only after the finally block, so listeners have already seen browserStopped and
        // containerStopped.
        if (failure != null) {
            throw new VContainerException(failure.toString(), failure);
        }

        MRCPContext.TRACER.exit(sid, className, methodName, exitValue);

        return exitValue;
    }

    public long getState() {
        return state;
    }

    public void waitState(long desiredState) throws InterruptedException, IllegalArgumentException {
        // setState wakes every waiter; the loop rechecks, so waitState(STOPPED) returns only once
        // dialogRun's finally block has set STOPPED.
        synchronized (stateLock) {
            while (!testState(desiredState)) {
                stateLock.wait();
            }
        }
    }

    /**
     * States only go forward: true once the state is desiredState or a later one.
     */
    public boolean testState(long desiredState) throws IllegalArgumentException {
        // state is volatile, so this comparison reads it without taking stateLock.
        return state >= desiredState;
    }

    public void disconnect(HashMap namelist) {
        // The flag is set before the platform disconnect, so dialogRun's finally block does not
        // disconnect again.
        isDisconnected = true;
        super.disconnect(namelist);
    }

    public void hangup() {
        isDisconnected = true;
        super.hangup();
    }

    /**
     * Reports the turn's queued prompt texts and audio URIs, then plays them.
     */
    protected void waitForOutput(OutputListener wfol) throws ServiceStateError, UnsupportedLanguageError,
            NoResourceError {
        // With an empty queue no output event fires, but the inherited turn still runs below.
        OutputQueue oq = oqControl.getQueue();

        if (oq.size() > 0) {
            ArrayList outputQ = new ArrayList(oq.size());

            for (int i = 0; i < oq.size(); i++) {
                Output o = oq.get(i);

                // Audio outputs are reported by their URI and all others by String.valueOf(data),
                // so an output with null data is reported as "null".
                outputQ.add((o.getType() == Output.TYPE_AUDIO) ? ((AudioOutput) o).uri : String.valueOf(o.data));
            }
            fire(FIRE_OUTPUT, new TurnOutputEvent(this, outputQ));
        }

        super.waitForOutput(wfol);
    }

    /**
     * Runs the input turn, then reports its grammars and result: results null for noinput,
     * empty for a nomatch without utterance.
     */
    public void waitForInput() throws ServiceStateError, UnsupportedLanguageError, NoResourceError {
        Object result = null;

        // Cleared so that a result from an earlier turn is not reported; if this turn leaves it
        // null, no input event fires.
        recoCompAgnt[0] = null;
        super.waitForInput();

        // Only grammar and DTMF results are reported; any other object in the slot fires nothing.
        if ((result = recoCompAgnt[0]) instanceof GrammarEvent || result instanceof DTMFEvent) {
            ArrayList grammars = new ArrayList(grammarStack.size());
            ArrayList results = null;
            boolean isAccepted = false;

            // The grammar list is the toString of each grammarStack entry as it stands after the
            // turn.
            for (int i = 0; i < grammarStack.size(); i++) {
                grammars.add(grammarStack.get(i).toString());
            }

            if (result instanceof DTMFEvent) {
                DTMFEvent de = (DTMFEvent) result;

                // DTMF results hold one entry, the digits, or none when the event has no digits.
                results = new ArrayList(1);
                if (de.getDigits() != null) {
                    results.add(de.getDigits());
                }
                // Only id 1 counts as accepted, for DTMF and grammar results alike.
                isAccepted = (de.getId() == 1);
            } else if (((GrammarEvent) result).getId() != 3) {
                GrammarEvent ge = (GrammarEvent) result;
                String[] utterance = ge.getUtterance();

                results = new ArrayList(3);
                // A null utterance array gives an empty list rather than null.
                for (int i = 0; (utterance != null) && (i < utterance.length); i++) {
                    results.add(utterance[i]);
                }
                isAccepted = (ge.getId() == 1);
            }

            fire(FIRE_INPUT, new TurnInputEvent(this, grammars, results, isAccepted));
        }
    }

    /**
     * Forwards a document's log text to the listeners.
     */
    void sendVXMLLogEvent(String msg) {
        fire(FIRE_LOG, new LogEvent(this, msg));
    }

    public void documentLoaded(DocumentEv event) {
        fire(FIRE_DOC_LOADED, event);
    }

    public void documentUnloaded(DocumentEv event) {
        fire(FIRE_DOC_UNLOADED, event);
    }

    public void breakpoint(BreakpointEv event) {
        fire(FIRE_BREAKPOINT, event);
    }

    private void checkState(String methodName) throws VContainerStateError {
        // PROCESSING is rejected, so no second dialog can be initialized or run while one is
        // running.
        if ((state != ALLOCATED) && (state != STOPPED)) {
            throw new VContainerStateError(methodName + ": invalid state " + state);
        }
    }

    private void setState(long newState) {
        synchronized (stateLock) {
            // Waiters are notified under the same lock as the write, so none can miss a state
            // change between its test and its wait.
            state = newState;
            stateLock.notifyAll();
        }
    }

    private void fire(int what, Object ev) {
        Object[] ls = null;

        synchronized (listeners) {
            // Listeners are called on a copy taken under the lock, so a callback can add or remove
            // listeners without holding the lock or disturbing this loop.
            ls = listeners.toArray();
        }

        for (int i = 0; i < ls.length; i++) {
            VContainerEventListener l = (VContainerEventListener) ls[i];

            // The event is cast per kind; the two browser kinds pass null and an unknown code
            // calls nothing.
            switch (what) {
                case FIRE_ALLOCATED:
                    l.containerAllocated((ContainerStateEvent) ev);
                    break;
                case FIRE_DEALLOCATED:
                    l.containerDeallocated((ContainerStateEvent) ev);
                    break;
                case FIRE_PROCESSING:
                    l.containerProcessing((ContainerStateEvent) ev);
                    break;
                case FIRE_STOPPED:
                    l.containerStopped((ContainerStateEvent) ev);
                    break;
                case FIRE_ERROR:
                    l.containerError((ContainerStateEvent) ev);
                    break;
                case FIRE_BROWSER_STARTED:
                    l.browserStarted();
                    break;
                case FIRE_BROWSER_STOPPED:
                    l.browserStopped();
                    break;
                case FIRE_OUTPUT:
                    l.output((TurnOutputEvent) ev);
                    break;
                case FIRE_INPUT:
                    l.input((TurnInputEvent) ev);
                    break;
                case FIRE_LOG:
                    l.log((LogEvent) ev);
                    break;
                case FIRE_DOC_LOADED:
                    l.documentLoaded((DocumentEv) ev);
                    break;
                case FIRE_DOC_UNLOADED:
                    l.documentUnloaded((DocumentEv) ev);
                    break;
                case FIRE_BREAKPOINT:
                    l.breakpoint((BreakpointEv) ev);
                    break;
            }
        }
    }

    // fields
    private static final String className = "VContainer";
    /**
     * Event codes used only by fire to pick the listener callback.
     */
    private static final int FIRE_ALLOCATED = 0;
    private static final int FIRE_DEALLOCATED = 1;
    private static final int FIRE_PROCESSING = 2;
    private static final int FIRE_STOPPED = 3;
    private static final int FIRE_ERROR = 4;
    private static final int FIRE_BROWSER_STARTED = 5;
    private static final int FIRE_BROWSER_STOPPED = 6;
    private static final int FIRE_OUTPUT = 7;
    private static final int FIRE_INPUT = 8;
    private static final int FIRE_LOG = 9;
    private static final int FIRE_DOC_LOADED = 10;
    private static final int FIRE_DOC_UNLOADED = 11;
    private static final int FIRE_BREAKPOINT = 12;

    /**
     * Written only through setState, under stateLock, and read without it by getState and
     * testState.
     */
    private volatile long state;
    private Object stateLock;
    private ArrayList listeners;
    private FeatureDescriptor features;
    private PropertyDescriptor properties;
    private Interpreter interpreter;
    private boolean isDisconnected;
}
