/*
 * Registers itself, wrapped in a StandardMBean for the VXPMBean interface, on the platform MBean
 * server and keeps the call ids of sessions set up. init sets the name that destroy unregisters,
 * so destroy needs init first.
 */
package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.sysmgmt.MBeanException;

import java.lang.management.ManagementFactory;
import java.util.Vector;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * The VXP MBean on the platform MBean server, named voice:type=VXP.
 */
final class VXPMBeanWAS implements VXPMBean {

    private static final String CN = "VXPMBeanWAS";

    /**
     * Vector's methods are synchronized, so calls on different threads can add and remove ids; an
     * id added twice stays until removed twice.
     */
    private final Vector callIDs = new Vector();

    private ObjectName name = null;

    public void init() throws MBeanException {
        final String MN = "init";
        RAS.enter(null, CN, MN);
        try {
            // Stored before registering so destroy can unregister the same name.
            name = new ObjectName("voice:type=VXP");
            ManagementFactory.getPlatformMBeanServer().registerMBean(
                    new StandardMBean(this, VXPMBean.class), name);
        } catch (JMException jme) {
            RAS.err(null, CN, MN, jme);
            throw new MBeanException(name.toString(), jme);
        }
        RAS.exit(null, CN, MN);
    }

    public void destroy() throws MBeanException {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        } catch (JMException jme) {
            throw new MBeanException(name.toString(), jme);
        }
    }

    public void sessionSetup(String callID, VXPRuntime runtime) {
        callIDs.add(callID);
    }

    public void sessionTerminated(String callID) {
        callIDs.remove(callID);
    }

    public String[] getActiveCallIDs() {
        // Returns a copy, so later setups and teardowns do not change an array already handed out.
        return (String[])callIDs.toArray(new String[0]);
    }
}
