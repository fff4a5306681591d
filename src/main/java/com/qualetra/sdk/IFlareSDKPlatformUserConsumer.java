/*
 * Contract for receiving the platform user id and access token; IFlareSDK extends it.
 */
package com.qualetra.sdk;

public interface IFlareSDKPlatformUserConsumer {
    void setPlatformUser(String platformUserId, String accessToken);
}
