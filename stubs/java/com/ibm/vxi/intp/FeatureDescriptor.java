/* Stand-in for the VoiceXML interpreter's API: the features an interpreter runs with. */
package com.ibm.vxi.intp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Named interpreter features (e.g. com.ibm.vxi.intp.debugmode, a Boolean).
 */
public class FeatureDescriptor {
    private Hashtable features = new Hashtable();

    /**
     * A descriptor holding every entry of props.
     */
    public static FeatureDescriptor make(Properties props) {
        FeatureDescriptor fd = new FeatureDescriptor();
        fd.features.putAll(props);
        return fd;
    }

    public void setFeature(String name, Object value) {
        features.put(name, value);
    }

    public Object getFeature(String name) {
        return features.get(name);
    }

    public Enumeration getFeatures() {
        return features.keys();
    }
}
