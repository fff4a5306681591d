/*
 * Passes each call straight on to FacebookSdk, bolts AppLinks or AppEventsLogger, so the plugin
 * reaches those static APIs only through an instance. Its only state is the events logger, which
 * stays null until newLogger runs. logEvent and logPurchase use that logger directly, so callers
 * check hasAppEventsLogger first.
 */
package com.qualetra.sdk.facebookplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import bolts.AppLinks;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookSdkFacade {
    private AppEventsLogger appEventsLogger;

    public void activateApp(Application application, String facebookAppId) {
        AppEventsLogger.activateApp(application, facebookAppId);
    }

    public void addLoggingBehavior(String behaviour) {
        // LoggingBehavior.valueOf throws IllegalArgumentException for a name that is not an exact
        // enum constant, such as "requests" in lower case; the plugin catches this for each entry
        // separately.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.valueOf(behaviour));
    }

    public void clearLoggingBehaviors() {
        FacebookSdk.clearLoggingBehaviors();
    }

    public void fetchDeferredAppLinkData(Activity activity,
                                         String facebookAppId,
                                         AppLinkData.CompletionHandler completionHandler) {
        AppLinkData.fetchDeferredAppLinkData(activity, facebookAppId, completionHandler);
    }

    public Uri getTargetUrlFromInboundIntent(Context context, Intent intent) {
        return AppLinks.getTargetUrlFromInboundIntent(context, intent);
    }

    public boolean hasAppEventsLogger() {
        return appEventsLogger != null;
    }

    public void logEvent(String facebookEventName, Bundle facebookPayload) {
        appEventsLogger.logEvent(facebookEventName, facebookPayload);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle params) {
        appEventsLogger.logPurchase(purchaseAmount, currency, params);
    }

    public void newLogger(Application application, String facebookAppId) {
        // Replaces any earlier logger; each call makes a fresh one bound to the given app id.
        appEventsLogger = AppEventsLogger.newLogger(application, facebookAppId);
    }


    public void sdkInitialize(Context applicationContext) {
        FacebookSdk.sdkInitialize(applicationContext);
    }

    public void setApplicationId(String facebookAppId) {
        FacebookSdk.setApplicationId(facebookAppId);
    }

    public void setApplicationName(String displayName) {
        FacebookSdk.setApplicationName(displayName);
    }

    public void setIsDebugEnabled(boolean debugLog) {
        FacebookSdk.setIsDebugEnabled(debugLog);
    }
}
