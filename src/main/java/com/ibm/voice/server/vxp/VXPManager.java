/*
 * Holds the single VXP for the process and the table from call ID to the runtime that serves that
 * call. init loads Config, creates object pools for the two runtime classes, registers an MBean in
 * j2ee mode and wraps a new manager in VXPImpl; getVXP fails until init has succeeded and again
 * after destroy. setupSession takes a runtime from a pool, attaches the listener and records it
 * under the call ID. teardownSession removes, cancels and returns it. Both run under a lock per
 * call ID, so different calls do not block each other.
 */
package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.pool.ObjectPoolManager;
import com.ibm.voice.server.common.sysmgmt.MBeanException;

import java.util.Hashtable;

public final class VXPManager {

    private static final String CN = "VXPManager";    

    // The singleton instance of the VXP
    private static VXP singleton = null;

    private static VXPMBean MBEAN = null;

    private static ObjectPoolManager getPoolManager() {
        return ObjectPoolManager.getPoolManager(CN);
    }

    static public void init() throws VXPException {
        final String MN = "init";
        RAS.enter(null, CN, MN);
        try {
            Config.init();
            ObjectPoolManager poolMgr = getPoolManager();
            poolMgr.createPool(VXPRuntime.class);
            poolMgr = getPoolManager();
            poolMgr.createPool(VXPRuntimeToolkit.class);
            // The mode defaults to "j2ee" when the property is unset, so the MBean is attempted
            // unless the property names another mode.
            if (System.getProperty("wvs.runtime.mode", "j2ee").equals("j2ee")) {
                try {
                        MBEAN = new VXPMBeanWAS();
                        MBEAN.init();
                } catch (MBeanException mbe) {
                    // An MBean failure only disables JMX; init still creates the singleton with a
                    // null MBean, and the manager then skips its MBean notifications.
                    MBEAN = null;
                }
            }
            singleton = new VXPImpl(new VXPManager(MBEAN));
        } catch (Exception e) {
            RAS.err(null, CN, MN, "CWVVX0008E", e);
            throw new VXPException("Error initializing " + CN, e);
        }
        RAS.exit(null, CN, MN);
    }

    public static void destroy() {
        final String MN = "destroy";
        RAS.enter(null, CN, MN);

        if (MBEAN != null) {
            try {
                MBEAN.destroy();
            } catch (MBeanException mbe) {
                RAS.l1(null, CN, MN, "MBeanException", mbe);
            } finally {
                // Cleared in finally so a failing MBean destroy is not retried by a later destroy
                // call.
                MBEAN = null;
            }
        }
        // Drop the singleton when we are done. 
        singleton = null;

        ObjectPoolManager vppMgr = getPoolManager();
        vppMgr.destroyPool(VXPRuntime.class);
        vppMgr = getPoolManager();
        vppMgr.destroyPool(VXPRuntimeToolkit.class);

        Config.destroy();

        RAS.exit(null, CN, MN);
    }

    public static final VXP getVXP() throws NotInitializedError {
        if (VXPManager.singleton == null) {
            throw new NotInitializedError(VXPManager.CN);
        } else {
            return VXPManager.singleton;
        }
    }

    // This is where the sessions map "sessions" is maintained.
    private Hashtable sessions;

    // JMX stuff ...
    private VXPMBean mbean;

    private VXPManager(VXPMBean mbean) {
        this.sessions = new Hashtable();
        this.mbean = mbean;
        if (RAS.isL1()) {
            RAS.l1(null, CN, "<init>", "VXPManager created: " + this.hashCode());
        }
    }

    /**
     * Interning makes every caller with the same call ID lock on the same String object; for
     * example "abc" always yields the one instance of "VXP.abc".
     */
    private final String getLock(String callID) {
        return new StringBuffer("VXP.").append(callID).toString().intern();
    }

    void setupSession(VSession sess, VXPListener lstnr) {
        final String MN = "setupSession";
        final String CID = sess.getCallID(); 
        RAS.enter(CID, CN, MN);
        synchronized (getLock(CID)) {
            VXPRuntime vxpR = (VXPRuntime)sessions.get(CID);
            // A repeated setup for a call ID that is already registered keeps the existing runtime
            // and listener and does nothing.
            if (vxpR == null) {
                String toolkit = (String)sess.getProperty("ibm-toolkit"); 
                // A missing or empty "ibm-toolkit" property selects the plain runtime pool; any
                // other value selects the toolkit pool, and that object is then used as a
                // VXPRuntime.
                if (toolkit == null || toolkit.length() == 0) { 
                    ObjectPoolManager mgr = getPoolManager();
                    vxpR = (VXPRuntime)mgr.getObject(VXPRuntime.class);
                } else {
                    ObjectPoolManager mgr = getPoolManager();
                    vxpR = (VXPRuntime)mgr.getObject(VXPRuntimeToolkit.class); 
                } 
                vxpR.setListener(lstnr);
                sessions.put(CID, vxpR);
                if (RAS.isL3()) {
                    RAS.l3(CID, CN, MN, "VXPRuntime assigned:" + vxpR.hashCode());
                }
                if (mbean != null) {
                    mbean.sessionSetup(CID, vxpR);
                }
            }
        }
        RAS.exit(CID, CN, MN);
    }

    void teardownSession(VSession sess) {
        final String MN = "teardownSession";

        final String CID = sess.getCallID(); 

        RAS.enter(CID, CN, MN);

        synchronized (getLock(CID)) {
            // Removing the entry first means the table never maps a call to a runtime that has
            // already gone back to the pool.
            VXPRuntime vxpR = (VXPRuntime)sessions.remove(CID);
            if (vxpR != null) {
                // The listener is detached and the runtime cancelled before it returns to the
                // pool, so the pooled object holds no reference to this call's listener.
                vxpR.setListener(null);
                vxpR.cancel();
                getPoolManager().returnObject(vxpR);
                if (RAS.isL3()) {
                    RAS.l3(CID, CN, MN, "VXPRuntime released:" + vxpR.hashCode());
                }
                if (mbean != null) {
                    mbean.sessionTerminated(CID);
                }
            }
        }
        RAS.exit(CID, CN, MN);
    }

    /**
     * Looks up the table without taking the per-call lock, and throws VXPStateException for a call
     * ID that was never set up or has been torn down.
     */
    VXPRuntime getRuntime(String sName) throws VXPStateException {
        VXPRuntime rc = (VXPRuntime)sessions.get(sName);
        if (rc == null) {
           throw new VXPStateException("Invalid session: " + sName);
        }
        return rc;
    }
}
