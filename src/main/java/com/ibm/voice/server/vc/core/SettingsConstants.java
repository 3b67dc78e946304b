package com.ibm.voice.server.vc.core;

/**
 * Marks the holder of the container settings.
 */
interface SettingsConstants {
}
