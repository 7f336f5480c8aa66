/*
 * Stand-in for the API of the integration platform that loads this adapter: its logger, handing
 * on to java.util.logging. Messages take {} placeholders; a trailing Throwable is logged with them.
 */
package com.wellato.mobilefabric.temenos;

import java.util.logging.Level;

public final class Logger {

    /** The category of the adapter's own messages. */
    public static final String T = "T";

    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }

    public Logger D() {
        return this;
    }

    public Logger I() {
        return this;
    }

    public Logger W() {
        return this;
    }

    public Logger E() {
        return this;
    }

    public void debugLog(String category, String message, Object... args) {
        log(Level.FINE, message, args);
    }

    public void infoLog(String category, String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void warnLog(String category, String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    public void errorLog(String category, String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    private void log(Level level, String message, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0 || arg == thrown) {
                break;
            }
            text.append(message, from, at).append(arg);
            from = at + 2;
        }
        logger.log(level, text.append(message.substring(from)).toString(), thrown);
    }
}
