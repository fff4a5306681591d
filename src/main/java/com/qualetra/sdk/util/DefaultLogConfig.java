/*
 * Chooses the minimum log level. A level set through setLogLevel overrides everything; otherwise
 * the FlareSDKInfo tag and debug builds get INFO, and all other release logging gets WARN.
 */
package com.qualetra.sdk.util;

public class DefaultLogConfig implements ILogConfig {

    private LogLevel globalLogLevel = LogLevel.UNDEFINED;

    @Override
    public LogLevel getLogLevel(BuildConfigLevel buildConfigLevel, String logTag) {
        if (globalLogLevel != LogLevel.UNDEFINED) {
            return globalLogLevel;
        }

        return logTag.equals("FlareSDKInfo") ? LogLevel.INFO : (buildConfigLevel == BuildConfigLevel.DEBUG) ? LogLevel.INFO : LogLevel.WARN;
    }

    @Override
    public void setLogLevel(LogLevel level) {
        globalLogLevel = level;
    }
}
