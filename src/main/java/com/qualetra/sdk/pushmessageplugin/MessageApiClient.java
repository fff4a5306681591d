/*
 * Builds Message API URLs under baseUrl/games/gameId and posts feedback or push settings objects
 * to them through HttpPostAsyncTask. Results reach the caller's HttpPostCallback with no response
 * body. The nested classes only serve as request bodies and hold the values given to their
 * constructors.
 */
package com.qualetra.sdk.pushmessageplugin;

import com.qualetra.sdk.restclient.HttpPostAsyncTask;
import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.util.Logger;

public class MessageApiClient {

    private String baseUrlWithGameId = "";

    public MessageApiClient(String baseUrl, String gameId) {
        // Example: baseUrl "B" and gameId "7" give "B/games/7"; with deliveryId "D", feedback then
        // goes to "B/games/7/pushnotification/deliveries/D/feedback".
        baseUrlWithGameId = String.format("%s/games/%s", baseUrl, gameId);
    }

    public void sendFeedback(String deliveryId, PushNotificationFeedback feedback, HttpPostCallback<Void> callback) {
        // Logs before sending; whether the send succeeded is known only through the callback.
        Logger.info("PushMessagePlugin", String.format("Sending %s feedback for push %s", feedback.action, deliveryId));
        String url = String.format("%s/pushnotification/deliveries/%s/feedback", baseUrlWithGameId, deliveryId);
        new HttpPostAsyncTask<>(feedback, callback, Void.class, 5000).execute(url);
    }

    public void sendSettings(String deviceId, PushNotificationSettings settings, HttpPostCallback<Void> callback) {
        // Settings are keyed by deviceId in the path, and the body repeats deviceId alongside the
        // token and the enabled flag.
        String url = String.format("%s/users/%s/pushNotificationSettings", baseUrlWithGameId, deviceId);
        new HttpPostAsyncTask<>(settings, callback, Void.class).execute(url);
    }

    public static class PushNotificationSettings {
        @SuppressWarnings("unused")
        private String password;
        @SuppressWarnings("unused")
        private String deviceId;
        /**
         * Always "FCM"; no constructor sets it.
         */
        private String pushNotificationService = "FCM";
        @SuppressWarnings("unused")
        private String deviceToken;
        @SuppressWarnings("unused")
        private boolean enabled;

        public PushNotificationSettings(String password, String deviceId, String deviceToken, boolean enabled) {
            this.password = password;
            this.deviceId = deviceId;
            this.deviceToken = deviceToken;
            this.enabled = enabled;
        }
    }

    public static class PushNotificationFeedback {

        @SuppressWarnings("unused")
        private String action;

        public PushNotificationFeedback(String action) {
            this.action = action;
        }
    }
}
