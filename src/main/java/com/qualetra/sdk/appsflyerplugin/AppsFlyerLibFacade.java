/*
 * Exposes the AppsFlyer calls the plugin needs as instance methods. Each method fetches the
 * library singleton from AppsFlyerLib.getInstance() and forwards its arguments unchanged, so every
 * instance of this class drives the same shared AppsFlyer state. Callers hold one of these objects
 * instead of calling the static singleton themselves.
 */
package com.qualetra.sdk.appsflyerplugin;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class AppsFlyerLibFacade {

    public AppsFlyerLibFacade() {}

    public void setDebugLog(boolean debugLogSetting) {
        AppsFlyerLib.getInstance().setDebugLog(debugLogSetting);
    }

    public void waitForCustomerUserId(boolean waitForCustomerUserId) {
        AppsFlyerLib.getInstance().waitForCustomerUserId(waitForCustomerUserId);
    }

    public void init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        AppsFlyerLib.getInstance().init(devKey, conversionListener, context);
    }

    public void sendDeepLinkData(Activity activity) {
        AppsFlyerLib.getInstance().sendDeepLinkData(activity);
    }

    public void setCustomerIdAndTrack(String platformUserId, Context context) {
        AppsFlyerLib.getInstance().setCustomerIdAndTrack(platformUserId, context);
    }

    /**
     * The payload may be null; the plugin passes null for its fixed events such as af_login and
     * af_re_engage.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> payload) {
        AppsFlyerLib.getInstance().trackEvent(context, eventName, payload);
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener conversionListener) {
        AppsFlyerLib.getInstance().registerConversionListener(context, conversionListener);
    }

    public void unregisterConversionListener() {
        AppsFlyerLib.getInstance().unregisterConversionListener();
    }
}
