package com.qualetra.sdk;

/**
 * Marks a plugin that loads only when the config has an entry for it.
 */
public interface IFlareSDKOptionalPlugin {
}
