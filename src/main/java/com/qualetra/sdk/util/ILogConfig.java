/*
 * Picks the log level for a build type and tag, and allows an override.
 */
package com.qualetra.sdk.util;

public interface ILogConfig {

    enum BuildConfigLevel {
        DEBUG,
        RELEASE
    }

    LogLevel getLogLevel(BuildConfigLevel buildConfigLevel, String logTag);

    void setLogLevel(LogLevel level);
}
