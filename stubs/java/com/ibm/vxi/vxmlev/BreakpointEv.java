/* Stand-in for the VoiceXML interpreter's debug API: execution stopped at a breakpoint. */
package com.ibm.vxi.vxmlev;

import java.util.EventObject;

/**
 * The interpreter stopped before an element; while it waits, expressions can be evaluated in its
 * scope from another thread.
 */
public abstract class BreakpointEv extends EventObject {
    private String uri;
    private ExecutionLocator[] stack;

    protected BreakpointEv(Object source, String uri, ExecutionLocator[] stack) {
        super(source);
        this.uri = uri;
        this.stack = stack;
    }

    public String getDocumentURI() {
        return uri;
    }

    public ExecutionLocator[] getExecutionStack() {
        return stack;
    }

    /**
     * The value of the ECMAScript expression as text.
     */
    public abstract String eval(String expr);

    /**
     * The property names of the object the expression yields (the scope's for an empty one).
     */
    public abstract String[] getPropertyNames(String expr);
}
