package com.ibm.voice.server.common.config;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The settings of one configuration component.
 */
public class ConfigComponentService {
    private final Properties props;

    ConfigComponentService(Properties props) {
        this.props = props;
    }

    /**
     * @return the value of key, or null when the component does not set it
     */
    public String get(String key) {
        return props.getProperty(key);
    }

    /**
     * @param pattern a key prefix ending in '*', e.g. "com.ibm.vxi.*"
     * @return every setting whose key starts with the prefix, keys unchanged
     */
    public Properties getList(String pattern) {
        String prefix = pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
        Properties list = new Properties();
        Enumeration keys = props.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(prefix))
                list.setProperty(key, props.getProperty(key));
        }
        return list;
    }
}
