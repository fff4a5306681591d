/*
 * Posts requests to the incubation gateway, each through a new HttpPostAsyncTask that sends a
 * request object to a path under the base URL joined with the game id. Callbacks for register and
 * login receive UserCredentials. Receipt validation, event uploads and attribute uploads are typed
 * Void. The nested classes are the request bodies: two list types for batches, and small field
 * holders for the rest.
 */
package com.qualetra.sdk.incubationplugin;

import com.qualetra.sdk.restclient.HttpPostAsyncTask;
import com.qualetra.sdk.restclient.HttpPostCallback;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

public class IncubationGatewayClient {
    /**
     * The constructor sets this to "<baseUrl>/<gameId>"; with baseUrl "b" and gameId "g",
     * validation posts to "b/g/receipts/validate".
     */
    private String baseUrlWithGameId = "";

    public IncubationGatewayClient(String baseUrl, String gameId) {
        this.baseUrlWithGameId = String.format("%s/%s", baseUrl, gameId);
    }

    public void validateReceipt(String platformUserId,
                                String gameUserId,
                                String isoCurrencyCode,
                                String receipt,
                                String signature,
                                HttpPostCallback<Void> httpReceiptValidatedCallback) {
        // This method always leaves the event payload slot null.
        ReceiptValidationRequest request =
                new ReceiptValidationRequest(platformUserId, gameUserId, isoCurrencyCode,
                        receipt, signature, null);
        new HttpPostAsyncTask<>(request, httpReceiptValidatedCallback, Void.class).execute(
                String.format("%s/receipts/validate", baseUrlWithGameId));
    }    
	
    public void register(String appVersion, HttpPostCallback<UserCredentials> callback) {
        new HttpPostAsyncTask<>(new RegisterRequest(appVersion), callback, UserCredentials.class).execute(
                String.format("%s/register", baseUrlWithGameId));
    }

    public void login(UserCredentials.User user, String appVersion,
                      HttpPostCallback<UserCredentials> callback) {
        new HttpPostAsyncTask<>(new LoginRequest(user, appVersion), callback, UserCredentials.class).execute(
                String.format("%s/login", baseUrlWithGameId));
    }

    public void sendEvents(List<TrackingEvent> events, HttpPostCallback<Void> callback) {
        // Copies the events into an EventsRequest, so the posted body is the list itself.
        EventsRequest eventsRequest = new EventsRequest();
        eventsRequest.addAll(events);
        new HttpPostAsyncTask<>(eventsRequest, callback, Void.class).execute(
                String.format("%s/events", baseUrlWithGameId));
    }

    public void sendUserAttributes(String gameUserId, List<UserAttributeUpdate> attributes, HttpPostCallback<Void> callback) {
        UserAttributesRequest userAttributesRequest = new UserAttributesRequest();
        userAttributesRequest.addAll(attributes);
        new HttpPostAsyncTask<>(userAttributesRequest, callback, Void.class).execute(
                String.format("%s/users/%s/attributes", baseUrlWithGameId, gameUserId));
    }

    /**
     * ArrayList subclass, so a batch of attribute updates is posted as a plain list.
     */
    @SuppressWarnings("WeakerAccess")
    public static class UserAttributesRequest extends ArrayList<UserAttributeUpdate> {
    }

    @SuppressWarnings("WeakerAccess")
    public static class UserAttributeUpdate {
        private String attribute;
        private Object value;

        public UserAttributeUpdate(String attribute, Object value) {
            this.attribute = attribute;
            this.value = value;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class ReceiptValidationRequest {

        /**
         * Fixed store identifier carried by every validation request.
         */
        private String storeId = "gplay";

        private String platformUserId;
        private String gameUserId;
        private String isoCurrencyCode;
        private String receipt;
        private String signature;
        private Dictionary<String, Object> eventPayload;

        public ReceiptValidationRequest(String platformUserId, String gameUserId,
                                        String isoCurrencyCode, String receipt,
                                        String signature, Dictionary<String, Object> eventPayload) {
            this.platformUserId = platformUserId;
            this.gameUserId = gameUserId;
            this.isoCurrencyCode = isoCurrencyCode;
            this.receipt = receipt;
            this.signature = signature;
            this.eventPayload = eventPayload;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class LoginRequest {
        private String platformUserId;
        private String password;
        private String appVersion;

        /**
         * Copies the user's platform id and password when constructed; a null user throws
         * NullPointerException here.
         */
        public LoginRequest(UserCredentials.User user, String appVersion) {
            this.platformUserId = user.getPlatformUserId();
            this.password = user.getPassword();
            this.appVersion = appVersion;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class EventsRequest extends ArrayList<TrackingEvent> {
    }

    @SuppressWarnings("WeakerAccess")
    public static class RegisterRequest {
        private String appVersion;

        public RegisterRequest(String appVersion) {
            this.appVersion = appVersion;
        }
    }
}
