/*
 * Binds one log tag so callers can log without repeating it; every method forwards to the static
 * Logger with that tag, so level filtering and printers are shared with all other logging.
 */
package com.qualetra.sdk.util;

public class LoggerInstance {

    private String logTag = "";

    /**
     * The tag reaches the config on every call, so an instance tagged FlareSDKInfo gets the
     * config's special treatment for that tag.
     */
    public LoggerInstance(String logTag) {
        this.logTag = logTag;
    }

    public void debug(String message) {
        Logger.debug(logTag, message);
    }

    public void debug(String message, Throwable throwable) {
        Logger.debug(logTag, message, throwable);
    }

    public void error(String message) {
        Logger.error(logTag, message);
    }

    public void error(String message, Throwable throwable) {
        Logger.error(logTag, message, throwable);
    }

    public void info(String message) {
        Logger.info(logTag, message);
    }

    public void info(String message, Throwable throwable) {
        Logger.info(logTag, message, throwable);
    }

    public void warn(String message) {
        Logger.warn(logTag, message);
    }

    public void warn(String message, Throwable throwable) {
        Logger.warn(logTag, message, throwable);
    }
}
