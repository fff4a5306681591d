/*
 * Routes log calls from anywhere in the SDK to every registered printer, after checking the
 * message's level against the current log config. The printer list, the config and the build flag
 * are static and shared by all callers. init sets whether the debug or release rule applies, and
 * if no config was set, the first log call installs a DefaultLogConfig. The level check runs on
 * every call, so a new config or level takes effect on the next message.
 */
package com.qualetra.sdk.util;

import java.util.ArrayList;
import java.util.List;

public final class Logger {

    /**
     * Printers in the order they were added; each log call fans out to all of them.
     */
    private static List<ILogPrinter> printers = new ArrayList<>();

    private static ILogConfig config = null;

    /**
     * Selects the debug or release branch of the config; false until init is called.
     */
    private static Boolean isDebug = false;

    private Logger() {

    }

    /**
     * A printer is skipped if one with the same name or an equal instance is already in the list,
     * so names are unique at the time a printer is added.
     */
    public static void addPrinter(ILogPrinter printer) {
        if (!containsPrinterWithName(printer.getName()) && !printers.contains(printer)) {
            printers.add(printer);
        }
    }

    private static boolean containsPrinterWithName(String name) {
        boolean contains = false;
        for (int i = 0; i < printers.size(); i++) {
            if (name.equals(printers.get(i).getName())) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    public static void debug(String logTag, String message) {
        if (shouldLogLevel(LogLevel.DEBUG, logTag)) {
            for (ILogPrinter printer : printers) {
                printer.debug(logTag, message);
            }
        }
    }

    public static void debug(String logTag, String message, Throwable throwable) {
        if (shouldLogLevel(LogLevel.DEBUG, logTag)) {
            for (ILogPrinter printer : printers) {
                printer.debug(logTag, message, throwable);
            }
        }
    }

    public static void error(String logTag, String message) {
        if (shouldLogLevel(LogLevel.ERROR, logTag)) {
            for (ILogPrinter printer : printers) {
                printer.error(logTag, message);
            }
        }
    }

    public static void error(String logTag, String message, Throwable throwable) {
        if (shouldLogLevel(LogLevel.ERROR, logTag)) {
            for (ILogPrinter printer : printers) {
                printer.error(logTag, message, throwable);
            }
        }
    }

    private static ILogConfig.BuildConfigLevel getBuildConfigLevel() {
        return (isDebug) ? ILogConfig.BuildConfigLevel.DEBUG : ILogConfig.BuildConfigLevel.RELEASE;
    }

    /**
     * Returns null until setLogConfig is called or the first log call installs the default.
     */
    public static ILogConfig getLogConfig() {
        return config;
    }

    public static void info(String logTag, String message) {
        if (shouldLogLevel(LogLevel.INFO, logTag)) {
            for (ILogPrinter printer : printers) {
                printer.info(logTag, message);
            }
        }
    }

    public static void info(String logTag, String message, Throwable throwable) {
        if (shouldLogLevel(LogLevel.INFO, logTag)) {
            for (ILogPrinter printer : printers) {
                printer.info(logTag, message, throwable);
            }
        }
    }

    public static void init(Boolean isDebug) {
        Logger.isDebug = isDebug;
    }

    public static void removePrinter(ILogPrinter printer) {
        if (printers.contains(printer)) {
            printers.remove(printer);
        }
    }

    /**
     * Removes only the first printer with that name and then stops; since names are unique at add
     * time, that is normally the only one.
     */
    public static void removePrinter(String name) {
        for (int i = 0; i < printers.size(); i++) {
            if (printers.get(i).getName().equals(name)) {
                removePrinter(printers.get(i));
                break;
            }
        }
    }

    public static void setLogConfig(ILogConfig config) {
        Logger.config = config;
    }

    /**
     * Passes when the message level's ordinal is at or above the configured level's, so the
     * declaration order of LogLevel's constants decides which levels are shown.
     */
    private static boolean shouldLogLevel(LogLevel logLevel, String logTag) {
        if (config == null) {
            // Installed lazily so logging works without setup; once installed, it stays until
            // setLogConfig replaces it.
            config = new DefaultLogConfig();
        }

        LogLevel configLogLevel = config.getLogLevel(getBuildConfigLevel(), logTag);
        return configLogLevel.ordinal() <= logLevel.ordinal();
    }

    public static void warn(String logTag, String message) {
        if (shouldLogLevel(LogLevel.WARN, logTag)) {
            for (ILogPrinter printer : printers) {
                printer.warn(logTag, message);
            }
        }
    }

    public static void warn(String logTag, String message, Throwable throwable) {
        if (shouldLogLevel(LogLevel.WARN, logTag)) {
            for (ILogPrinter printer : printers) {
                printer.warn(logTag, message, throwable);
            }
        }
    }
}
