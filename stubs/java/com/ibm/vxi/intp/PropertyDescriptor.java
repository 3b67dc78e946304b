/* Stand-in for the VoiceXML interpreter's API: the properties an interpreter runs with. */
package com.ibm.vxi.intp;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Interpreter properties, such as the class names of the service managers and the logger.
 */
public class PropertyDescriptor {
    private Properties properties = new Properties();

    /**
     * A descriptor holding every entry of props.
     */
    public static PropertyDescriptor make(Properties props) {
        PropertyDescriptor pd = new PropertyDescriptor();
        pd.properties.putAll(props);
        return pd;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public Enumeration getProperties() {
        return properties.keys();
    }
}
