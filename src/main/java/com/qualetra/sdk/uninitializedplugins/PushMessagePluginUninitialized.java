/*
 * Implements IPushMessagePlugin for an unconfigured plugin. Every method logs the shared error
 * under the PushMessagePlugin tag and does no other work, so feedback calls send nothing and
 * setters store nothing.
 */
package com.qualetra.sdk.uninitializedplugins;

import com.qualetra.sdk.pushmessageplugin.IPushMessagePlugin;
import com.qualetra.sdk.pushmessageplugin.PushMessageData;
import com.qualetra.sdk.util.LoggerInstance;

import java.util.Map;

// Stand-in for the plugin when it is not initialized
public class PushMessagePluginUninitialized extends UninitializedPlugin implements IPushMessagePlugin
{
    private static final LoggerInstance log = new LoggerInstance("PushMessagePlugin");

    @Override
    public PushMessageData consumeClickedPushMessageData()
    {
        // Callers must handle null here, because no message data is returned without a configured
        // plugin.
        log.error(ERROR_MESSAGE);
        return null;
    }

    @Override
    public String consumeClickedPushMessageDataAsJson()
    {
        // Null as well, not an empty JSON string.
        log.error(ERROR_MESSAGE);
        return null;
    }

    @Override
    public boolean isPushMessagingEnabled()
    {
        // Reports push messaging as disabled.
        log.error(ERROR_MESSAGE);
        return false;
    }

    @Override
    public void sendDeliveredFeedback(String deliveryId)
    {

        // Nothing is sent for any deliveryId, including through the map overloads below.
        log.error(ERROR_MESSAGE);
    }

    @Override
    public void sendDeliveredFeedback(Map<String, String> pushMessageData)
    {

        log.error(ERROR_MESSAGE);
    }

    @Override
    public void sendMediaDownloadedFeedback(String deliveryId)
    {

        log.error(ERROR_MESSAGE);
    }

    @Override
    public void sendMediaDownloadedFeedback(Map<String, String> pushMessageData)
    {

        log.error(ERROR_MESSAGE);
    }

    @Override
    public void sendSelectedFeedback(String deliveryId)
    {

        log.error(ERROR_MESSAGE);
    }

    @Override
    public void sendSelectedFeedback(String deliveryId, String action)
    {

        log.error(ERROR_MESSAGE);
    }

    @Override
    public void sendSelectedFeedback(Map<String, String> pushMessageData)
    {

        log.error(ERROR_MESSAGE);
    }

    @Override
    public void sendSelectedFeedback(Map<String, String> pushMessageData, String action)
    {

        log.error(ERROR_MESSAGE);
    }

    @Override
    public void setDeviceId(String deviceId)
    {

        // The value is dropped, since this class keeps no state.
        log.error(ERROR_MESSAGE);
    }

    @Override
    public void setPushMessagesToken(String token)
    {

        log.error(ERROR_MESSAGE);
    }
}
