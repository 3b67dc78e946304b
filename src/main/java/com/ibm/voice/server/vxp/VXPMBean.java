package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.sysmgmt.MBeanException;

/**
 * Management of VXP: the calls that have a session.
 */
public interface VXPMBean {

    /** Registers the MBean. */
    public void init() throws MBeanException;

    /** Unregisters the MBean. */
    public void destroy() throws MBeanException;

    public void sessionSetup(String callID, VXPRuntime runtime);

    public void sessionTerminated(String callID);

    /** The call ids of the sessions set up. */
    public String[] getActiveCallIDs();
}
