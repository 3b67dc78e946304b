package com.ibm.voice.server.common.message.vxmlev;

/**
 * Marker interface of the messages exchanged with the debugging toolkit.
 */
public interface Constants {
}
