package com.qualetra.sdk.util;

/**
 * Declared from least to most severe; Logger compares ordinals.
 */
public enum LogLevel {
    UNDEFINED,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
