/*
 * Adapts ILogger and ITracer onto java.util.logging through one private class that implements
 * both. Each public call maps its type to a Level and hands off to one shared log method. That
 * method drops the call when the Level is off, builds the text from the session, message and data,
 * and passes the caller's class and method names to the Logger. Two factory calls from the same
 * package get Logger.getLogger with the same name, which returns the same Logger.
 */
package com.ibm.voice.server.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates loggers and tracers backed by java.util.logging. Each writes to the logger named after
 * the package of the class that creates it. Logger types 1, 2 and 4 are INFO, WARNING and SEVERE;
 * trace levels 1, 2 and 3 are FINE, FINER and FINEST.
 */
public final class LogFactory {

    private LogFactory() {
    }

    /**
     * organization and component only describe the caller; the logger name is its package.
     */
    public static ITracer createTracer(String organization, String component) {
        // getCallerClass needs the RETAIN_CLASS_REFERENCE option and returns the class that called
        // createTracer, so the tracer takes the caller's package name.
        return new Log(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .getCallerClass().getPackageName());
    }

    public static ILogger createLogger(String organization, String component, String product) {
        return new Log(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .getCallerClass().getPackageName());
    }

    private static final class Log implements ILogger, ITracer {
        private final Logger logger;

        Log(String name) {
            logger = Logger.getLogger(name);
        }

        /**
         * Trace types 2048 and 4096 are level 1, 8192 (raw dumps) level 3, every other type
         * (entry/exit, data) level 2.
         */
        private static Level traceLevel(long type) {
            // The level 1 test runs first. So a type with both 2048 and 8192 set, such as 10240,
            // maps to FINE, and type 0 falls through to FINER.
            if ((type & (2048L | 4096L)) != 0)
                return Level.FINE;
            return (type & 8192L) != 0 ? Level.FINEST : Level.FINER;
        }

        private static Level logLevel(long type) {
            // Only a type of exactly 2 maps to WARNING. Type 3 maps to INFO, and type 8 to SEVERE
            // like 4.
            return type >= 4 ? Level.SEVERE : (type == 2 ? Level.WARNING : Level.INFO);
        }

        private void log(Level level, Object sid, String cn, String mn, String msg, Object data,
                Throwable t) {
            // Checking first skips building the text when the Level is off.
            if (!logger.isLoggable(level))
                return;
            StringBuffer sb = new StringBuffer();
            // For example, sid "s1", msg "hi" and data 5 give "[s1] hi 5". Null parts are left out
            // together with their separators.
            if (sid != null)
                sb.append('[').append(sid).append("] ");
            sb.append(msg);
            if (data != null)
                sb.append(' ').append(data);
            // logp records cn and mn as the source, so the Logger does not infer the class and
            // method from the stack. t is null for every call except exception.
            logger.logp(level, cn, mn, sb.toString(), t);
        }

        public void textMessage(Object sid, long type, String cn, String mn, String msg) {
            log(logLevel(type), sid, cn, mn, msg, null, null);
        }

        public void textMessage(Object sid, long type, String cn, String mn, String msg, Object data) {
            log(logLevel(type), sid, cn, mn, msg, data, null);
        }

        public void exception(Object sid, long type, String cn, String mn, Exception e) {
            // The text is e.toString(), and e is also passed as the thrown object so its stack
            // trace is kept.
            log(logLevel(type), sid, cn, mn, String.valueOf(e), null, e);
        }

        public void entry(Object sid, String cn, String mn) {
            log(Level.FINER, sid, cn, mn, "ENTRY", null, null);
        }

        public void entry(Object sid, String cn, String mn, Object arg) {
            log(Level.FINER, sid, cn, mn, "ENTRY", arg, null);
        }

        public void entry(Object sid, String cn, String mn, Object arg1, Object arg2) {
            // This overload checks the level itself, so the "ENTRY " + arg1 string is built only
            // when FINER is on.
            if (logger.isLoggable(Level.FINER))
                log(Level.FINER, sid, cn, mn, "ENTRY " + arg1, arg2, null);
        }

        public void exit(Object sid, String cn, String mn) {
            log(Level.FINER, sid, cn, mn, "RETURN", null, null);
        }

        public void exit(Object sid, String cn, String mn, Object result) {
            log(Level.FINER, sid, cn, mn, "RETURN", result, null);
        }

        public void trace(Object sid, long type, String cn, String mn, String msg) {
            log(traceLevel(type), sid, cn, mn, msg, null, null);
        }

        public void trace(Object sid, long type, String cn, String mn, String msg, Object data) {
            log(traceLevel(type), sid, cn, mn, msg, data, null);
        }

        public boolean isLevel1() {
            return logger.isLoggable(Level.FINE);
        }

        public boolean isLevel2() {
            return logger.isLoggable(Level.FINER);
        }

        public boolean isLevel3() {
            return logger.isLoggable(Level.FINEST);
        }

        public boolean isLoggable(long type) {
            // Uses the same mapping as trace, so the result tells whether trace with that type
            // would write.
            return logger.isLoggable(traceLevel(type));
        }
    }
}
