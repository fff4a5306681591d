/*
 * Connects the FlareSDK plugin lifecycle to AppsFlyer through an AppsFlyerLibFacade. initialize
 * stores the dev key and builds the event mapping. The first onActivityCreated then initializes
 * AppsFlyer once, with this plugin as its conversion listener. A count of live activities decides
 * when that listener is unregistered and registered again. Event and purchase tracking stay silent
 * until setPlatformUser has set the customer id, so calls must run in order: initialize, then
 * activity creation, then setPlatformUser, then tracking.
 */
package com.qualetra.sdk.appsflyerplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.eventmapping.FlareSDKEventMap;
import com.qualetra.sdk.eventmapping.FlareSDKMappedEvent;
import com.qualetra.sdk.eventmapping.UnmappedEventException;
import com.qualetra.sdk.util.LoggerInstance;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerPlugin extends FlareSDKPlugin
        implements IFlareSDKEventPlugin, IFlareSDKPurchasePlugin, IFlareSDKOptionalPlugin, AppsFlyerConversionListener {

    private static final String LOG_TAG = "AppsFlyerPlugin";
    private static final String LOGGING_BEHAVIOR_ENABLED = "debugLog";
    private static final LoggerInstance LOG = new LoggerInstance(LOG_TAG);

    private boolean appsFlyerInitialized;
    private FlareSDKEventMap eventMapping;
    private String devKey;
    private boolean userInitialized;
    /**
     * Number of activities created and not yet destroyed; it reaches zero only when every activity
     * is gone.
     */
    private int createdActivities;

    private AppsFlyerLibFacade appsFlyerLibFacade = new AppsFlyerLibFacade();

    public AppsFlyerPlugin(Application application) {
        super(application);
    }

    private void setLogSetting(boolean enableLogging) {
        appsFlyerLibFacade.setDebugLog(enableLogging);
    }

    @Override
    public boolean initialize(Map<String, Object> configuration, boolean isStagingEnvironment) {

        boolean initializationSuccessful;

        // The dev key is kept in a field because AppsFlyer is initialized later, in
        // onActivityCreated, not here.
        devKey = (String) configuration.get("devKey");

        // A missing or empty key returns false and leaves eventMapping unset.
        if (devKey == null || "".equals(devKey)) {
            LOG.warn("devKey missing, aborting.");
            initializationSuccessful = false;
        } else {
            // look for debug logging option and activate it
            setLogSetting(FlareSDKUtil.isOptionalConfigFlagSet(configuration, LOGGING_BEHAVIOR_ENABLED));
            // save event mapping config
            eventMapping = new FlareSDKEventMap((Map<String, Object>) configuration.get("events"));
            // A missing "events" entry still yields a map, one in which every event is unmapped.
            initializationSuccessful = true;
        }

        return initializationSuccessful;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstance) {
        // The flag belongs to this plugin instance, so init runs at most once for it. Later
        // activities only manage listener registration.
        if (appsFlyerInitialized) {
            LOG.info("Skip initializeAppsFlyer, already initialized.");
            // The last destroyed activity released the listener; this one registers it again.
            if (createdActivities == 0) {
                // The check runs before the increment below, so only the first activity after the
                // count has dropped to zero registers again.
                appsFlyerLibFacade.registerConversionListener(application, this);
            }
        } else {
            LOG.info("Initialize AppsFlyer");
            // This is set before init so that AppsFlyer holds its launch reporting until
            // setPlatformUser provides the id through setCustomerIdAndTrack.
            appsFlyerLibFacade.waitForCustomerUserId(true);
            appsFlyerLibFacade.init(devKey, this, application);
            appsFlyerLibFacade.sendDeepLinkData(activity);
            appsFlyerInitialized = true;
        }
        // Both branches increment the count. Example: two activities are created, giving 2.
        // Destroying both brings it to 0 and unregisters the listener. A third activity then sees
        // 0, re-registers, and raises the count to 1.
        createdActivities++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The listener is released with the last activity. appsFlyerInitialized is not reset, so a
        // later onActivityCreated does not call init again.
        if (--createdActivities == 0) {
            appsFlyerLibFacade.unregisterConversionListener();
        }
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> conversionData) {
        // conversionData is dereferenced directly, so a null map would throw here.
        LOG.debug(String.format("onAppOpenAttribution: %s", conversionData.toString()));
        // Every app-open attribution sends af_re_engage, with no payload. This does not wait for
        // userInitialized.
        appsFlyerLibFacade.trackEvent(application, "af_re_engage", null);
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        LOG.warn(String.format("onAttributionFailure: %s", errorMessage));
    }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        LOG.debug(String.format("onInstallConversionDataLoaded: %s", conversionData.toString()));
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        LOG.warn(String.format("onInstallConversionFailure: %s", errorMessage));
    }

    @Override
    public void setPlatformUser(String platformUserId, String accessToken) {
        // if user already initialized, do nothing
        if (userInitialized) {
            // Only the first valid user id is ever applied. Example: after setPlatformUser("a",
            // ...), a later call with "b" returns here, and AppsFlyer keeps "a".
            LOG.info("Skip setPlatformUser, user already initialized.");
            return;
        }

        // validate platform user id, if empty or null, do nothing, plugin won't operate at all
        if (platformUserId == null || platformUserId.isEmpty()) {
            LOG.warn("platformUserId is empty or null, aborting.");
            return;
        }

        LOG.info("Set customer user id and start tracking.");
        // This supplies the customer id that waitForCustomerUserId(true) was holding tracking for.
        appsFlyerLibFacade.setCustomerIdAndTrack(platformUserId, application.getApplicationContext());

        // The flag is set only after a non-empty id, so a null or empty id leaves tracking
        // disabled and a later call can still succeed.
        userInitialized = true;
        // launch login event
        appsFlyerLibFacade.trackEvent(application, "af_login", null);
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> payload) {
        // if user not initialized, no analytics will be sent
        if (userInitialized) {
            try {
                // The mapping may rename the event and rebuild its payload. An event missing from
                // the "events" config throws and is logged, and nothing is sent.
                FlareSDKMappedEvent mappedEvent = eventMapping.getMappedEvent(eventName, payload);
                appsFlyerLibFacade.trackEvent(application, mappedEvent.getName(), mappedEvent.getPayload());
            } catch (UnmappedEventException e) {
                LOG.warn(String.format("Event %s is not mapped in configuration.", eventName));
            }
        }
    }

    @Override
    public void trackPurchase(double price, String currency, String productId, int quantity) {
        // if user not initialized, no analytics will be sent
        if (userInitialized) {
            // These keys are sent as given. price is boxed as a Double and quantity as an Integer,
            // and the currency and product id are forwarded even when null.
            Map<String, Object> purchasePayload = new HashMap<>();
            purchasePayload.put("af_revenue", price);
            purchasePayload.put("af_content_id", productId);
            purchasePayload.put("af_currency", currency);
            purchasePayload.put("af_quantity", quantity);

            appsFlyerLibFacade.trackEvent(application, "af_purchase", purchasePayload);
        }
    }
}
