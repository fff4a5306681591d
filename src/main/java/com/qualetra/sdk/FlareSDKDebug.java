package com.qualetra.sdk;

/**
 * Ids useful for debugging: the advertising id of the device and the current platform user.
 */
public class FlareSDKDebug {
    public String deviceId;
    public String platformUserId;
}
