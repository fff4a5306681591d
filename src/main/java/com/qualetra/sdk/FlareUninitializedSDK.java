/*
 * IFlareSDK implementation in which every method logs the same "No configuration file provided."
 * error and then either does nothing or returns a fixed fallback: false, the error text, a fresh
 * Uninitialized plugin, or a container of such plugins. The constructor registers a logcat printer
 * and logs the error once at creation.
 */
package com.qualetra.sdk;

import com.qualetra.sdk.ktplayplugin.IKtPlayPlugin;
import com.qualetra.sdk.pushmessageplugin.IPushMessagePlugin;
import com.qualetra.sdk.social.ISocialSystem;
import com.qualetra.sdk.uninitializedplugins.KtPlayPluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.PushMessagePluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.SocialSystemUninitialized;
import com.qualetra.sdk.util.LogLevel;
import com.qualetra.sdk.util.LogcatPrinter;
import com.qualetra.sdk.util.Logger;

import java.util.Map;

public class FlareUninitializedSDK implements IFlareSDK {
    private final static String LOG_TAG = "FlareSDK";
    private final static String ERROR_MESSAGE = "No configuration file provided.";

    public FlareUninitializedSDK() {
        // The printer is registered before the constructor's own logError call.
        Logger.addPrinter(new LogcatPrinter());
        logError();
    }

    private String getErrorText() {
        // Yields "FlareSDK: No configuration file provided.", returned instead of real strings so
        // the cause shows wherever the value ends up.
        return LOG_TAG  + ": " + ERROR_MESSAGE;
    }

    private void logError() {
        Logger.error(LOG_TAG, ERROR_MESSAGE);
    }

    @Override
    public FlareSDKDebug getDebugInformation() {
        logError();
        // Both id fields carry the error text rather than null.
        FlareSDKDebug debugInformation = new FlareSDKDebug();
        debugInformation.deviceId = getErrorText();
        debugInformation.platformUserId = getErrorText();
        return debugInformation;
    }

    @Override
    public IKtPlayPlugin getKtPlayPlugin() {
        logError();
        // Each call builds a new placeholder, so results from two calls are different objects.
        return new KtPlayPluginUninitialized();
    }


    @Override
    public FlareSDKPluginContainer getPlugins() {
        logError();
        // The container's fields already start as these placeholders; the sets below repeat that,
        // and the profanity filter slot keeps its default.
        FlareSDKPluginContainer pluginContainer = new FlareSDKPluginContainer();

        pluginContainer.setSocialPlugin(new SocialSystemUninitialized());
        pluginContainer.setPushMessagePlugin(new PushMessagePluginUninitialized());
        pluginContainer.setKtPlayPlugin(new KtPlayPluginUninitialized());

        return pluginContainer;
    }

    @Override
    public IPushMessagePlugin getPushMessagePlugin() {
        logError();
        return new PushMessagePluginUninitialized();
    }

    @Override
    public ISocialSystem getSocialSystem() {
        logError();
        return new SocialSystemUninitialized();
    }

    @Override
    public String getTrackingUserAttributes() {
        logError();
        return getErrorText();
    }

    @Override
    public boolean hasNewTrackingUserAttributes() {
        logError();
        // Always false, so callers polling for updates never see a change.
        return false;
    }

    @Override
    public String sdkVersion() {
        logError();
        return getErrorText();
    }

    // deprecated
    @Override
    public void setDebugLogging(boolean enabled) {
        logError();
    }

    @Override
    public void setGameUserId(String userId) {
        logError();
    }

    @Override
    public void setLogLevel(LogLevel logLevel) {
        logError();
    }

    @Override
    public void trackEvent(String event) {
        logError();
    }

    @Override
    public void trackEvent(String event, String additionalInformation) {
        logError();
    }

    @Override
    public void trackEvent(String event, Map<String, Object> eventDetail) {
        logError();
    }

    @Override
    public void trackPlayerLevel(int level) {
        logError();
    }

    @Override
    public void trackPurchase(double price, String currency, String productId, int quantity) {
        logError();
    }

    @Override
    public void trackTutorialCompleted() {
        logError();
    }

    @Override
    public void trackTutorialStep(String step) {
        logError();
    }

    @Override
    public void validateReceipt(String isoCurrencyCode, String receipt, String signature) {
        logError();
    }

    @Override
    public void setPlatformUser(String platformUserId, String accessToken) {
        logError();
    }
}
