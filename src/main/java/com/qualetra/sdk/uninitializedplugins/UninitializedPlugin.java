/*
 * Holds the error text that the unconfigured plugin classes log.
 */
package com.qualetra.sdk.uninitializedplugins;

public abstract class UninitializedPlugin
{
    protected static final String ERROR_MESSAGE = "This plugin is not configured but you are trying to access it.";
}
