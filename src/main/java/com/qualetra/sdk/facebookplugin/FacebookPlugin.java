/*
 * Forwards the host SDK's plugin calls for setup, activity lifecycle, events and purchases to the
 * Facebook SDK, always through one FacebookSdkFacade instance. initialize has to succeed first: it
 * reads the app id and display name from the plugin config, starts the SDK, sets its debug logging
 * and builds the event mapping. Each onActivityCreated activates the app unless that is
 * suppressed, and it creates a new events logger; events and purchases are skipped until that
 * logger exists. Deep-link target URIs are handed to the user-attributes provider, whether they
 * come from the activity's intent or from the deferred app-link fetch whose callback this class
 * receives.
 */
package com.qualetra.sdk.facebookplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.applinks.AppLinkData;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.eventmapping.FlareSDKEventMap;
import com.qualetra.sdk.eventmapping.FlareSDKMappedEvent;
import com.qualetra.sdk.eventmapping.UnmappedEventException;
import com.qualetra.sdk.util.Logger;
import com.qualetra.sdk.util.LoggerInstance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Map;

/**
 * Implements AppLinkData.CompletionHandler so that onActivityResumed can pass this instance itself
 * as the callback for the deferred app-link fetch.
 */
public class FacebookPlugin extends FlareSDKPlugin implements IFlareSDKEventPlugin, IFlareSDKPurchasePlugin,
        IFlareSDKOptionalPlugin, AppLinkData.CompletionHandler {
    private static final String LOG_TAG = "FacebookPlugin";
    private static final LoggerInstance LOG = new LoggerInstance(LOG_TAG);
    /**
     * Template tokens: when the config still holds these exact strings instead of real values,
     * initialize refuses to start.
     */
    private static final String PLACEHOLDER_DISPLAY_NAME = "$facebookDisplayName";
    private static final String PLACEHOLDER_APP_ID = "$facebookAppId";
    /**
     * Config keys read by setFBLoggingBehaviors: the list of Facebook LoggingBehavior names, and
     * the flag that turns debug logging on.
     */
    private static final String LOGGING_BEHAVIOR = "loggingBehavior";
    private static final String LOGGING_BEHAVIOR_ENABLED = "debugLog";
    private static final String userAttributesPatternKey = "userAttributesPattern";

    private String facebookAppId;
    private IFlareSDKUserAttributesProvider userAttributesProvider;
    private FlareSDKEventMap eventMapping;
    /**
     * Holds the events logger whose presence gates trackEvent and trackPurchase.
     */
    private FacebookSdkFacade facebookSdkFacade = new FacebookSdkFacade();
    /**
     * Set from the optional suppressLifecycleEvents config flag; when true, onActivityCreated
     * skips activateApp but still creates the logger.
     */
    private boolean suppressLifecycleEvents;

    public FacebookPlugin(Application application) {
        super(application);
    }

    /**
     * Reads the target URL that an inbound Facebook app link carries in the intent; when the
     * intent has none, the result is null and no attributes are updated.
     */
    private void getFBTargetURL(Context context, Intent intent) {
        Uri targetUrl = facebookSdkFacade.getTargetUrlFromInboundIntent(context, intent);
        if (targetUrl != null) {
            userAttributesProvider.updateUserAttributesFromDeeplink(targetUrl);
        }
    }

    /**
     * Applies the debug flag, then clears earlier behaviors so a repeated call replaces them
     * rather than adding to them. Each listed name is converted on its own, so an unparseable
     * entry is logged and skipped while the rest are still added. For example, the list
     * ["REQUESTS", "bogus"] adds REQUESTS and logs an error for bogus.
     */
    private void setFBLoggingBehaviors(Map<String, Object> config) {
        boolean isDebugEnabled = FlareSDKUtil.isOptionalConfigFlagSet(config, LOGGING_BEHAVIOR_ENABLED);
        facebookSdkFacade.setIsDebugEnabled(isDebugEnabled);
        facebookSdkFacade.clearLoggingBehaviors();
        if (isDebugEnabled) {
            ArrayList<String> fbBehaviors = (ArrayList)config.get(LOGGING_BEHAVIOR);
            for (int i = 0; i < fbBehaviors.size(); i++) {
                try {
                    facebookSdkFacade.addLoggingBehavior(fbBehaviors.get(i));
                } catch(Exception e) {
                    Logger.error(LOG_TAG, "The provided config value(" +
                            fbBehaviors.get(i) + ") for " + "Facebook logging behavior could not be parsed.");
                }
            }
        }
    }

    /**
     * Returns false without touching the SDK when either required value is null, empty or still a
     * template token. The app id and name are passed to the SDK before sdkInitialize is called,
     * and the logging behaviors are set after it.
     */
    @Override
    public boolean initialize(Map<String, Object> pluginConfig, boolean isStagingEnvironment) {
        facebookAppId = (String) pluginConfig.get("facebookAppId");
        String displayName = (String) pluginConfig.get("displayName");

        if (facebookAppId == null || "".equals(facebookAppId) ||
                displayName == null || "".equals(displayName)) {
            LOG.warn("facebookAppId or displayName missing, aborting.");
            return false;
        }

        if (PLACEHOLDER_APP_ID.equals(facebookAppId) ||
                PLACEHOLDER_DISPLAY_NAME.equals(displayName)) {
            LOG.warn("Not initializing FacebookPlugin, config values "
                    + "\"facebookAppId\" or \"displayName\" missing in flaresdk.json!");
            return false;
        }

        // Stored for onActivityCreated, which reads it on every created activity.
        suppressLifecycleEvents = FlareSDKUtil.isOptionalConfigFlagSet(pluginConfig, "suppressLifecycleEvents");

        facebookSdkFacade.setApplicationId(facebookAppId);
        facebookSdkFacade.setApplicationName(displayName);

        facebookSdkFacade.sdkInitialize(application.getApplicationContext());

        setFBLoggingBehaviors(pluginConfig);

        // The "events" config section decides which incoming event names trackEvent accepts, and
        // what name and payload each one turns into.
        eventMapping = new FlareSDKEventMap((Map<String, Object>)
                pluginConfig.get("events"));
        return true;
    }

    /**
     * Runs for every created activity, so each call replaces the previous events logger with a new
     * one. It uses facebookAppId from initialize, so initialize has to have run first.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!suppressLifecycleEvents) {
            facebookSdkFacade.activateApp(application, facebookAppId);
        }
        facebookSdkFacade.newLogger(application, facebookAppId);
        getFBTargetURL(activity, activity.getIntent());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume starts an asynchronous deferred app-link fetch with this plugin as its
        // callback. It also re-reads the current intent for a direct app link.
        facebookSdkFacade.fetchDeferredAppLinkData(activity, facebookAppId, this);
        getFBTargetURL(activity, activity.getIntent());
    }

    /**
     * Callback for the fetch started in onActivityResumed; null link data, or a link without a
     * target URI, is ignored.
     */
    @Override
    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
        if (appLinkData != null) {
            Uri targetUri = appLinkData.getTargetUri();
            if (targetUri != null) {
                userAttributesProvider.updateUserAttributesFromDeeplink(targetUri);
            }
        }
    }

    /**
     * Does nothing; the platform user and token are not passed to Facebook.
     */
    @Override
    public void setPlatformUser(String platformUserId, String accessToken) {
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
        this.userAttributesProvider = userAttributesProvider;
    }

    /**
     * An event is dropped with a warning when no logger exists yet (before the first
     * onActivityCreated), or when its name has no entry in the mapping.
     */
    @Override
    public void trackEvent(String eventName, Map<String, Object> eventPayload) {
        if (!facebookSdkFacade.hasAppEventsLogger()) {
            LOG.warn("eventsLogger not initialized, skipping event");
            return;
        }
        FlareSDKMappedEvent mappedEvent;
        try {
            mappedEvent = eventMapping.getMappedEvent(eventName, eventPayload);
        } catch (UnmappedEventException e) {
            LOG.warn(String.format("Event %s is not mapped in configuration", eventName));
            return;
        }
        String facebookEventName = mappedEvent.getName();
        Bundle facebookPayload = new Bundle();
        Map<String, Object> mappedEventPayload = mappedEvent.getPayload();

        // Translate iOS-style event names from the config into Android event names
        switch (facebookEventName) {
            case "FBSDKAppEventNameAddedPaymentInfo":
                facebookEventName = "fb_mobile_add_payment_info";
                break;
            case "FBSDKAppEventNameAddedToCart":
                facebookEventName = "fb_mobile_add_to_cart";
                break;
            case "FBSDKAppEventNameAddedToWishlist":
                facebookEventName = "fb_mobile_add_to_wishlist";
                break;
            case "FBSDKAppEventNameUnlockedAchievement":
                facebookEventName = "fb_mobile_achievement_unlocked";
                break;
            case "FBSDKAppEventNameCompletedRegistration":
                facebookEventName = "fb_mobile_complete_registration";
                break;
            case "FBSDKAppEventNameCompletedTutorial":
                facebookEventName = "fb_mobile_tutorial_completion";
                break;
            case "FBSDKAppEventNameInitiatedCheckout":
                facebookEventName = "fb_mobile_initiated_checkout";
                break;
            case "FBSDKAppEventNameRated":
                facebookEventName = "fb_mobile_rate";
                break;
            case "FBSDKAppEventNameSearched":
                facebookEventName = "fb_mobile_search";
                break;
            case "FBSDKAppEventNameSpentCredits":
                facebookEventName = "fb_mobile_spent_credits";
                break;
            case "FBSDKAppEventNameAchievedLevel":
                facebookEventName = "fb_mobile_level_achieved";
                break;
            case "FBSDKAppEventNameViewedContent":
                facebookEventName = "fb_mobile_content_view";
                break;
        }
        // Every payload value is sent as a string: a mapped value 3 becomes "3" and a null value
        // becomes "null". A null payload still logs the event, with an empty bundle.
        if (mappedEventPayload != null) {
            for (Map.Entry<String, Object> entry : mappedEventPayload.entrySet()) {
                facebookPayload.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        facebookSdkFacade.logEvent(facebookEventName, facebookPayload);
    }

    /**
     * quantity is sent as fb_num_items and productId as fb_content_id. Currency.getInstance
     * throws for a null or unknown ISO code. BigDecimal.valueOf uses the double's shortest decimal
     * form, so 0.99 stays 0.99.
     */
    @Override
    public void trackPurchase(double price, String currency, String productId, int quantity) {
        // Same logger check as trackEvent; without it, the facade's logPurchase would call into a
        // null logger.
        if (!facebookSdkFacade.hasAppEventsLogger()) {
            LOG.warn("eventsLogger not initialized, skipping purchase");
            return;
        }
        Bundle params = new Bundle();
        params.putInt("fb_num_items", quantity);
        params.putString("fb_content_id", productId);
        facebookSdkFacade.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency), params);
    }
}
