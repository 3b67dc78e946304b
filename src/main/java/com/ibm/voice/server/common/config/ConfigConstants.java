package com.ibm.voice.server.common.config;

/**
 * Marks classes that hold configuration settings.
 */
public interface ConfigConstants {
}
