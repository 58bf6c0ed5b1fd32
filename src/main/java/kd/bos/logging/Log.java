/*
 * Wraps one slf4j Logger and passes each call straight through. The Throwable-only forms differ in
 * using the exception's message as the log text.
 */
package kd.bos.logging;

import org.slf4j.Logger;

/**
 * The platform's logger, written through slf4j.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    public void error(Throwable t) {
        // String.valueOf turns a null message into the text "null".
        logger.error(String.valueOf(t.getMessage()), t);
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void warn(Throwable t) {
        logger.warn(String.valueOf(t.getMessage()), t);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    /**
     * A String with a Throwable picks warn(String, Throwable), the more specific overload, so the
     * stack trace is logged.
     */
    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void info(String msg, Throwable t) {
        logger.info(msg, t);
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }
}
