/*
 * Implemented by plugins that are given the game's user id.
 */
package com.qualetra.sdk;

public interface IFlareSDKPlatformUserIdProviderPlugin {
    void setGameUserId(String gameUserId);
}
