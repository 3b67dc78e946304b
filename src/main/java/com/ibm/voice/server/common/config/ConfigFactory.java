package com.ibm.voice.server.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads configuration components: component NAME is the class path resource NAME.properties.
 */
public final class ConfigFactory {

    private ConfigFactory() {
    }

    /**
     * @throws ConfigError when the resource is missing or cannot be read
     */
    public static ConfigComponentService getConfigComponent(String name) {
        String resource = name + ".properties";
        InputStream is = ConfigFactory.class.getClassLoader().getResourceAsStream(resource);
        if (is == null)
            throw new ConfigError("Missing configuration component: " + resource);
        Properties props = new Properties();
        try {
            props.load(is);
        } catch (IOException e) {
            throw new ConfigError("Cannot read " + resource + ": " + e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return new ConfigComponentService(props);
    }
}
