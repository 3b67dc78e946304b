/* Stand-in for the VoiceXML interpreter's API: what the interpreter knows of its call. */
package com.ibm.vxi.intp;

import java.util.HashMap;

/**
 * The call an interpreter runs for; the platform implements it.
 */
public interface SessionInfo {
    String getName();

    /**
     * The dialog's exit value: a String, or a HashMap of names to values.
     */
    void setExitValue(Object result);

    String getSessionVar(String name);

    /**
     * All session variables, by name.
     */
    HashMap getSessionVarExt();
}
