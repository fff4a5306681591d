/*
 * Contract for a user attributes source updated from a map or a deeplink, passing attribute maps
 * to a registered UserAttributesListener's callback.
 */
package com.qualetra.sdk;

import android.net.Uri;

import java.util.Map;

public interface IFlareSDKUserAttributesProvider {

    void setListener(UserAttributesListener listener);
    void updateUserAttributes(Map<String, Object> userAttributes);
    void updateUserAttributesFromDeeplink(Uri deeplinkUri);

    abstract class UserAttributesListener {
        abstract public void callback(Map<String, Object> userAttributes);
    }
}
