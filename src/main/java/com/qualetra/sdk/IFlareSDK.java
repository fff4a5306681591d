package com.qualetra.sdk;

import com.qualetra.sdk.ktplayplugin.IKtPlayPlugin;
import com.qualetra.sdk.pushmessageplugin.IPushMessagePlugin;
import com.qualetra.sdk.social.ISocialSystem;
import com.qualetra.sdk.util.LogLevel;

import java.util.Map;

/**
 * Public SDK surface. Extending IFlareSDKPlatformUserConsumer makes setPlatformUser part of it, so
 * every implementation must provide it.
 */
public interface IFlareSDK extends IFlareSDKPlatformUserConsumer {

    /**
     * Ids useful for debugging; FlareUninitializedSDK fills deviceId and platformUserId with error
     * text instead.
     */
    FlareSDKDebug getDebugInformation();

    /**
     * @return {@link IKtPlayPlugin}
     * @deprecated use {@link #getPlugins} to get the plugins the SDK is using
     */
    @Deprecated
    IKtPlayPlugin getKtPlayPlugin();

    /**
     * Preferred way to reach plugins; unset slots hold placeholders, so callers need no null
     * checks for them.
     */
    FlareSDKPluginContainer getPlugins();

    /**
     * @return {@link IPushMessagePlugin}
     * @deprecated use {@link #getPlugins} to get the plugins the SDK is using
     */
    @Deprecated
    IPushMessagePlugin getPushMessagePlugin();

    /**
     * @return {@link ISocialSystem}
     * @deprecated use {@link #getPlugins} to get the plugins the SDK is using
     */
    @Deprecated
    ISocialSystem getSocialSystem();

    /**
     * @return string containing the user attributes used for tracking, see {@link #hasNewTrackingUserAttributes}
     */
    String getTrackingUserAttributes();

    /**
     * Whether the user attributes have been updated
     *
     * @return true if the user attributes has been updated since last call of this method
     */
    boolean hasNewTrackingUserAttributes();

    /**
     * Get the SDK version
     *
     * @return the SDK version
     */
    String sdkVersion();

    /**
     * Activate or deactivate logging into logcat
     * @param enabled if logging is activated
     */
    @Deprecated
    void setDebugLogging(boolean enabled);

    /**
     * provide your game users id
     *
     * @param gameUserId your game users id
     */
    void setGameUserId(String gameUserId);

    /**
     * Set the log level of the SDK
     *
     * @param logLevel see {@link LogLevel}
     */
    void setLogLevel(LogLevel logLevel);

    /**
     * Send information about an kpi event to the SDK
     *
     * @param event Name of event
     */
    void trackEvent(String event);

    /**
     * Send information about an kpi event to the SDK
     *
     * @param event                  Name of event
     * @param additionalInformation  Misc information to attach to the event
     */
    void trackEvent(String event, String additionalInformation);

    /**
     * Send information about an kpi event to the SDK
     *
     * @param event                  Name of event
     * @param additionalInformation  Details to attach to the event
     */
    void trackEvent(String event, Map<String, Object> additionalInformation);

    /**
     * send level progression to SDK
     *
     * @param playerLevel The player level value
     */
    void trackPlayerLevel(int playerLevel);

    /**
     * Call this method when a purchase has been sent to the platform payment service.
     *
     * @param price          The price of the purchase, in a currency value.
     * @param currency       For example Euro for "EUR"
     * @param productId      The id of the purchased product.
     * @param quantity       How many were bought.
     */
    void trackPurchase(double price, String currency, String productId, int quantity);

    /**
     * This method should only be called when the tutorial has been completed.
     */
    void trackTutorialCompleted();

    /**
     * This method should be called to specify that a user has reached a step in the tutorial.
     *
     * @param tutorialStep The step in the tutorial, this could be a numeric or nominal string.
     */
    void trackTutorialStep(String tutorialStep);

    /**
     * Validate the receipt of a purchase
     *
     * @param isoCurrencyCode  ISO code of the purchase's currency, for example "EUR"
     * @param receipt          The purchase receipt
     * @param signature        The signature of the receipt
     */
    void validateReceipt(String isoCurrencyCode, String receipt, String signature);
}
