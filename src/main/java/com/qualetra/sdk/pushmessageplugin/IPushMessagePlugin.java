package com.qualetra.sdk.pushmessageplugin;

import java.util.Map;

/**
 * Feedback comes in three kinds: delivered, selected (optionally with an action) and media
 * downloaded, each keyed by a deliveryId. The map overloads take the deliveryId from push message
 * data. The consume methods hand out a clicked message's data once, then return null until another
 * push opens the app.
 */
public interface IPushMessagePlugin {
    /**
     * Set the push messages token
     */
    void setPushMessagesToken(String pushMessagesToken);

    /**
     * Set deviceId
     */
    void setDeviceId(String deviceId);

    /**
     * Send delivered feedback using given deliveryId
     */
    void sendDeliveredFeedback(String deliveryId);

    /**
     * Send delivered feedback if push message data has a deliveryId
     *
     * @param pushMessageData data from a push message
     */
    void sendDeliveredFeedback(Map<String, String> pushMessageData);

    /**
     * Send selected feedback using given deliveryId
     */
    void sendSelectedFeedback(String deliveryId);

    /**
     * Send selected feedback using given deliveryId and action
     */
    void sendSelectedFeedback(String deliveryId, String action);

    /**
     * Send selected feedback if push message data has a deliveryId
     *
     * @param pushMessageData data from a push message
     */
    void sendSelectedFeedback(Map<String, String> pushMessageData);

    /**
     * Sends feedback with given action. Needs data from a push message with a deliveryId
     *
     * @param pushMessageData data from a push message
     * @param action          user action to send as feedback for deliveryId
     */
    void sendSelectedFeedback(Map<String, String> pushMessageData, String action);

    /**
     * Send media-downloaded feedback using given deliveryId
     */
    void sendMediaDownloadedFeedback(String deliveryId);

    /**
     * Send media-downloaded feedback if push message data has a deliveryId
     *
     * @param pushMessageData data from a push message
     */
    void sendMediaDownloadedFeedback(Map<String, String> pushMessageData);

    /**
     * Determine if push messaging is enabled
     */
    boolean isPushMessagingEnabled();

    /**
     * Takes data from the push message that opened the app
     *
     * @return PushMessageData object representing the push message that was clicked to open the app, or null if none.
     *         Returns clicked push message data only once per push message
     */
    PushMessageData consumeClickedPushMessageData();

    /**
     * Takes data from the push message that opened the app
     *
     * @return Json-representation of push message that was clicked to open the app, or null if none.
     *         Returns clicked push message data only once per push message
     */
    String consumeClickedPushMessageDataAsJson();
}
