/*
 * An output for log messages, with one method per level, each with or without a throwable. getName
 * identifies the printer, so Logger can remove it by that name.
 */
package com.qualetra.sdk.util;

public interface ILogPrinter {
    String getName();

    void debug(String logTag, String message);

    void debug(String logTag, String message, Throwable throwable);

    void info(String logTag, String message);

    void info(String logTag, String message, Throwable throwable);

    void warn(String logTag, String message);

    void warn(String logTag, String message, Throwable throwable);

    void error(String logTag, String message);

    void error(String logTag, String message, Throwable throwable);
}
