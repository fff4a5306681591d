/*
 * Contract for plugins accepting a user attributes provider; FlareSDKPlugin has the same method.
 */
package com.qualetra.sdk;

public interface IFlareSDKUserAttributePlugin {
    void setUserAttributesProvider(IFlareSDKUserAttributesProvider sdkUserAttributes);
}
