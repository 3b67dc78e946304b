package com.ibm.voice.server.common.config;

/**
 * A configuration component could not be read.
 */
public class ConfigError extends RuntimeException {

    public ConfigError(String msg) {
        super(msg);
    }
}
