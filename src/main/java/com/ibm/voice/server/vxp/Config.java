/*
 * Loads the VXP settings once from the "WVX_CONFIG" configuration component into static fields,
 * and builds a feature descriptor and a property descriptor from every "com.ibm.vxi.*" entry. init
 * must run before the getters return configured values; until then they return the field defaults,
 * and the descriptor getters return null. Because all state is static, every instance and the
 * static getters see the same values. destroy clears only the two descriptors; the timeout,
 * directory and servlet settings keep their last loaded values.
 */
package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigConstants;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.vxi.intp.FeatureDescriptor;
import com.ibm.vxi.intp.PropertyDescriptor;

import java.util.Enumeration;
import java.util.Properties;

public final class Config implements ConfigConstants {

    private static final String CN = "Config";

    /**
     * Default used when the configured value cannot be read or parsed during init.
     */
    private static long     vxpCancelTimeout = 60000;
  
    private static String   vxpVxmlSourceDir = "/tmp/vxmlsrc";
    private static String   vxpVxmlSourceServlet = null;

  
    private static FeatureDescriptor FEATURES = null;
    private static PropertyDescriptor PROPERTIES = null;

    static void init() {
        final String MN = "init";

        // Tracing is decided once, so the buffer exists whenever the later append blocks run.
        final boolean trace = RAS.isL3();
        StringBuffer buff = null;
        if (trace) {
            buff = new StringBuffer(300);
        }

        ConfigComponentService cfg = ConfigFactory.getConfigComponent("WVX_CONFIG");

        try {
            String value = cfg.get("com.ibm.voice.server.vxp.cancel-timeout");
            // A missing or non-numeric value throws here, which skips the two lookups below, so
            // the directory and servlet keep their earlier values.
            vxpCancelTimeout = Long.parseLong(value);
 
            vxpVxmlSourceDir = cfg.get("com.ibm.voice.server.vxp.vxml-source-dir");
            vxpVxmlSourceServlet = cfg.get("com.ibm.voice.server.vxp.vxml-source-servlet");

            if (trace) {
                buff.append("\nVXP Configuration:");
                buff.append("\n\tvxpCancelTimeout=").append(vxpCancelTimeout);
                buff.append("\n\tvxpVxmlSourceDir=").append(vxpVxmlSourceDir);
                buff.append("\n\tvxpVxmlSourceServlet=").append(vxpVxmlSourceServlet);
            }
        } catch (Exception e) {
            RAS.err(null, CN, MN, e);
        }

        // process specific INTP properties.
        try {
            // Kept in its own try block so a failure in the scalar settings above does not stop
            // the descriptors being built, and the reverse.
            Properties vxiProperties = cfg.getList("com.ibm.vxi.*");

            // If either make call throws, the matching field keeps its previous value, which is
            // null on the first init.
            FEATURES = FeatureDescriptor.make(vxiProperties);
            PROPERTIES = PropertyDescriptor.make(vxiProperties);
            // Boolean.valueOf gives false for a missing value or any text other than "true" in any
            // case, so debug mode is off unless set explicitly.
            FEATURES.setFeature("com.ibm.vxi.intp.debugmode", 
                                Boolean.valueOf(cfg.get("com.ibm.vxi.intp.debugmode")));
            if (trace) {
                Enumeration features = FEATURES.getFeatures();
                buff.append("\nFeatureDescritor:");
                while (features.hasMoreElements()) {
                    String feature = (String)features.nextElement();
                    buff.append("\n\t").append(feature).append('=').append(FEATURES.getFeature(feature));
                }
                Enumeration properties = PROPERTIES.getProperties();
                buff.append("\nPropertyDescriptor:");
                while (properties.hasMoreElements()) {
                    String property = (String)properties.nextElement();
                    buff.append("\n\t").append(property).append('=').append(PROPERTIES.getProperty(property));
                }
            }
        } catch (Exception e) {
            RAS.err(null, CN, MN, e); 
        }

        if (trace) {
            // Written once after both blocks, so if one block failed the trace holds only the
            // sections that were appended before the failure.
            RAS.l3("null", CN, MN, buff.toString());
        }
    }

    static void destroy() {
        PROPERTIES = null;
        FEATURES = null;
    }

    /**
     * Returns the configured value as an Integer, or -1 when the lookup throws or the value is not
     * an integer; for example "42" gives 42 and "abc" gives -1.
     */
    static final Integer getIntObj(ConfigComponentService cfg, String property) {
        Integer obj;
        try {
            obj = Integer.valueOf(cfg.get(property));
        } catch (Exception e) {
            obj = new Integer(-1);
        }
        return obj;
    }
    
    final FeatureDescriptor getFeatureDescriptor() {
        return FEATURES;
    }

    final PropertyDescriptor getPropertyDescriptor() {
        return PROPERTIES;
    }

    final long getCancelTimeout() {
        return vxpCancelTimeout;
    }
  
    static String getVoicexmlSourceDirectory() {
        return vxpVxmlSourceDir;
    }

    static String getVoicexmlSourceServlet() {
        return vxpVxmlSourceServlet;
    }
}
