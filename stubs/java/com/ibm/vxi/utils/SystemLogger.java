/* Stand-in for the VoiceXML interpreter's API: the static gate to the one Logger. */
package com.ibm.vxi.utils;

import java.util.ResourceBundle;

/**
 * Passes the interpreter's messages to the one Logger, each only when its priority bit is in the
 * mask. With translation enabled, message codes are turned into text here.
 */
public final class SystemLogger {
    private static Logger logger;
    private static int priorityMask = 7;
    private static boolean xlate = true;
    private static String sessionName;

    private SystemLogger() {
    }

    public static void setXlateEnabled(boolean enabled) {
        xlate = enabled;
    }

    public static void setPriorityMask(int mask) {
        priorityMask = mask;
    }

    public static void setSessionName(String name) {
        sessionName = name;
    }

    /**
     * The name last set, for messages of a session without a name of its own.
     */
    public static String getSessionName() {
        return sessionName;
    }

    public static synchronized Logger getLogger() {
        return logger;
    }

    public static synchronized void setLogger(Logger l) {
        logger = l;
    }

    public static boolean isLoggable(int priority) {
        return (logger != null) && ((priority & priorityMask) != 0);
    }

    /**
     * Raw text (e.g. a document's source); logged whatever the mask.
     */
    public static void log(String text) {
        if (logger != null) {
            logger.log(text);
        }
    }

    public static void log(int priority, int code, String comment) {
        if (isLoggable(priority)) {
            if (xlate) {
                String text = ResourceBundle.getBundle("com.ibm.vxi.intp.vximsgs").getString(String.valueOf(code));
                logger.log(priority, comment == null ? text : text + ':' + comment);
            } else {
                logger.log(priority, code, comment);
            }
        }
    }
}
