/*
 * Registers this device for push messages with the message API and reports feedback events about
 * received messages. Settings are posted only when user id, password, FCM token and device id are
 * all non-empty. Each setter calls sendSettings again, so settings go out once the last of these
 * arrives, in any order. On resume the system notification setting is compared with the last sent
 * value and settings are resent when it changed; the shown banner is also cleared and foreground
 * state is passed to PushMessageChecker. The feedback methods take JSON text or a map and need a
 * known device id and a deliveryId entry.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.NotificationManagerCompat;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;
import com.qualetra.sdk.util.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

public class PushMessagePlugin extends FlareSDKPlugin implements IPushMessagePlugin, IFlareSDKOptionalPlugin {

    static final String LOG_TAG = "PushMessagePlugin";

    private Gson gson = new GsonBuilder().create();

    private String platformUserId;
    private String password;
    private String fcmToken;
    private String deviceId;
    private PushMessagePluginConfig pushConfig;
    private MessageApiClient messageApiClient;
    private IFlareSDKUserAttributesProvider userAttributesProvider;
    /**
     * Null until settings are first sent; afterwards it holds the enabled flag that request
     * carried.
     */
    private Boolean lastSentPushMessagingEnabledStatus = null;


    public PushMessagePlugin(Application application) {
        super(application);
    }

    /**
     * Reflects whether the user allows notifications for the app.
     */
    private boolean getPushMessagingEnabledStatus() {
        return NotificationManagerCompat.from(application.getApplicationContext()).areNotificationsEnabled();
    }

    private void sendMessageApiFeedback(String deliveryId, String event) {
        // Event can be one of:
        // delivered
        // selected
        // actionbutton_y_selected
        // media_downloaded
        Logger.info(LOG_TAG, String.format("Sending %s feedback for deliveryId %s", event, deliveryId));

        MessageApiClient.PushNotificationFeedback feedbackEvent = new MessageApiClient.PushNotificationFeedback(event);
        MessageApiClient client = new MessageApiClient(
                pushConfig.getBaseUrl(),
                pushConfig.getGameId());

        client.sendFeedback(deliveryId, feedbackEvent, new HttpPostCallback<Void>() {
            @Override
            public void onFailure(Throwable throwable) {
                Logger.info(LOG_TAG, String.format("Feedback error: %s", throwable));
            }

            @Override
            public void onResponse(int statusCode, Void responseBody) {
                Logger.info(LOG_TAG, String.format("Feedback response: %s", statusCode));
            }
        });
    }

    /**
     * Any missing value drops the call silently; the enabled flag is recorded here so
     * onActivityResumed can detect later changes.
     */
    private void sendSettings()
    {
        if (platformUserId == null || platformUserId.isEmpty() ||
            password == null || password.isEmpty() ||
            fcmToken == null || fcmToken.isEmpty() ||
            deviceId == null || deviceId.isEmpty()) {
            return;
        }

        lastSentPushMessagingEnabledStatus = getPushMessagingEnabledStatus();
        MessageApiClient.PushNotificationSettings settings = new MessageApiClient.PushNotificationSettings(password, deviceId, fcmToken, lastSentPushMessagingEnabledStatus);
        messageApiClient.sendSettings(platformUserId, settings, new HttpPostCallback<Void>() {
            @Override
            public void onFailure(Throwable throwable) {
                Logger.info(LOG_TAG, String.format("Settings error: %s", throwable));
            }

            @Override
            public void onResponse(int statusCode, Void responseBody) {
                Logger.info(LOG_TAG, String.format("Settings response: %s", statusCode));
            }
        });
    }

    /**
     * Parses a flat JSON object of string values; {"deliveryId":"d1"} gives a map with one entry.
     */
    private Map<String, String> toStringMap(String jsonData)
    {
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        return gson.fromJson(jsonData, type);

    }

    @Override
    public PushMessageData consumeClickedPushMessageData() {
        // Reads the message stored by PushMessageIntentActivity when the notification was tapped.
        PushMessagePreferences preferences = new PushMessagePreferences(getApplication());
        return preferences.consumeMessage();
    }

    @Override
    public String consumeClickedPushMessageDataAsJson() {
        PushMessagePreferences preferences = new PushMessagePreferences(getApplication());
        return preferences.consumeMessage().toString();
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
        pushConfig = new PushMessagePluginConfig();
        // A rejected config returns false before any client or device id lookup is set up.
        if (!pushConfig.initialize(config, isStagingEnvironment))
            return false;

        messageApiClient = new MessageApiClient(
                pushConfig.getBaseUrl(),
                pushConfig.getGameId());


        // Only deviceId is set in the callback; if it arrives after the sendSettings call below,
        // that call returns early, and settings go out on a later setter call or resume.
        DeviceIdService.determineDeviceId(application.getBaseContext(),
            new DeviceIdService.DeviceIdCallback() {
                @Override
                public void setDeviceId(String deviceId) {
                    PushMessagePlugin.this.deviceId = deviceId;
                }
            });

        sendSettings();

        return true;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        // False until settings have been sent at least once.
        return lastSentPushMessagingEnabledStatus != null && lastSentPushMessagingEnabledStatus;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        // The foreground flag from the base plugin lets PushMessageChecker know the current app
        // state.
        PushMessageChecker.setApplicationInForeground(isApplicationInForeground());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);

        boolean pushMessagingEnabledStatus = getPushMessagingEnabledStatus();
        // Null means settings never went out, so every resume retries until they do.
        if (lastSentPushMessagingEnabledStatus == null || lastSentPushMessagingEnabledStatus.booleanValue() != pushMessagingEnabledStatus) {
            if (userAttributesProvider != null) {
                userAttributesProvider.updateUserAttributes(Collections.singletonMap(UserAttributesPlugin.Attributes.PUSH_NOTIFICATIONS_ENABLED, pushMessagingEnabledStatus));
            }

            sendSettings();
        }

        PushMessageChecker.setApplicationInForeground(isApplicationInForeground());
        // Any shown banner is removed whenever an activity of the app resumes.
        PushMessageNotifier.clearFlareSDKNotification(application);
    }

    @Override
    public void sendDeliveredFeedback(String jsonData) {
        sendDeliveredFeedback(toStringMap(jsonData));
    }

    @Override
    public void sendDeliveredFeedback(Map<String, String> data) {
        // Feedback is dropped until a device id is known, and also when the data has no
        // deliveryId.
        if (deviceId == null)
            return;

        if (data.containsKey("deliveryId"))
            sendMessageApiFeedback(data.get("deliveryId"),"delivered");
    }

    @Override
    public void sendMediaDownloadedFeedback(String jsonData) {
        sendMediaDownloadedFeedback(toStringMap(jsonData));
    }

    @Override
    public void sendMediaDownloadedFeedback(Map<String, String> data) {
        if (deviceId == null)
            return;

        if (data.containsKey("deliveryId"))
            sendMessageApiFeedback(data.get("deliveryId"), "media_downloaded");
   }

    @Override
    public void sendSelectedFeedback(String jsonData) {
        sendSelectedFeedback(toStringMap(jsonData), null);
    }

    @Override
    public void sendSelectedFeedback(String jsonData, String buttonId) {
        sendSelectedFeedback(toStringMap(jsonData), buttonId);
    }

    @Override
    public void sendSelectedFeedback(Map<String, String> data) {
        sendSelectedFeedback(data, null);
    }

    @Override
    public void sendSelectedFeedback(Map<String, String> data, String buttonId) {
        // For buttonId "1" the event is "actionbutton_1_selected"; a null buttonId gives
        // "selected".
        String event = buttonId == null ? "selected" : "actionbutton_" + buttonId + "_selected";

        if (deviceId == null)
            return;

        if (data.containsKey("deliveryId"))
            sendMessageApiFeedback(data.get("deliveryId"),event);
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        sendSettings();
    }

    @Override
    public void setPlatformUser(String userId, String password) {
        this.platformUserId = userId;
        this.password = password;
        // The token can be null here; setPushMessagesToken supplies it later.
        fcmToken = FirebaseInstanceId.getInstance().getToken();
        sendSettings();
    }

    @Override
    public void setPushMessagesToken(String token) {
        // An unchanged token is ignored, so settings are not resent for it.
        if (fcmToken != null && fcmToken.equals(token))
            return;

        Logger.info(LOG_TAG, String.format("setPushMessagesToken %s", token));
        fcmToken = token;
        sendSettings();
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
        this.userAttributesProvider = userAttributesProvider;
    }
}
