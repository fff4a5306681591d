/*
 * Sends each log call straight to android.util.Log at the matching priority, passing the tag and
 * the optional throwable through unchanged.
 */
package com.qualetra.sdk.util;

import android.util.Log;

public class LogcatPrinter implements ILogPrinter {

    /**
     * Logger refuses to add a second printer with the same name, so two instances both named
     * Logcat cannot be registered together.
     */
    private String name = "Logcat";

    @Override
    public void debug(String logTag, String message) {
        Log.d(logTag, message);
    }

    @Override
    public void debug(String logTag, String message, Throwable throwable) {
        Log.d(logTag, message, throwable);
    }

    @Override
    public void error(String logTag, String message) {
        Log.e(logTag, message);
    }

    @Override
    public void error(String logTag, String message, Throwable throwable) {
        Log.e(logTag, message, throwable);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void info(String logTag, String message) {
        Log.i(logTag, message);
    }

    @Override
    public void info(String logTag, String message, Throwable throwable) {
        Log.i(logTag, message, throwable);
    }

    /**
     * Logger checks names only when a printer is added, so renaming a printer that is already
     * registered is not re-checked.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void warn(String logTag, String message) {
        Log.w(logTag, message);
    }

    @Override
    public void warn(String logTag, String message, Throwable throwable) {
        Log.w(logTag, message, throwable);
    }
}
