/*
 * Hands out new, empty Message objects for callers to fill.
 */
package com.ibm.voice.server.common.message;

/**
 * Creates empty messages.
 */
public final class MessageFactory {

    public static Message createMessage() {
        return new Message();
    }
}
