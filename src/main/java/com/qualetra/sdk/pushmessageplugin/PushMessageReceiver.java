/*
 * Handles incoming push broadcasts. When the system allows notifications for the app, it logs
 * every extra, reports delivery for messages recognised as FlareSDK push messages, and may show a
 * banner. Delivery feedback goes through PushMessageFeedbackIntentService with the base URL and
 * game id taken from PushConfigProvider. A banner is shown only while the application is not in
 * the foreground and the manifest meta-data flag is true. A static notifier lets each new banner
 * cancel the one before it.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.qualetra.sdk.FlareSDKResourceDataParser;
import com.qualetra.sdk.util.Logger;

public class PushMessageReceiver extends BroadcastReceiver
{
    private static final String KEY_META_DATA_BANNER_ENABLED = "FlareSDKPushNotificationBannerEnabled";
    /**
     * Static so the latest notifier outlives this receiver instance and can be cancelled by the
     * next broadcast.
     */
    private static PushMessageNotifier notifier = null;

    /**
     * Requires both the messaging RECEIVE action and a positive PushMessageChecker result; a null
     * action gives false.
     */
    private boolean isFlareSDKPushMessage(Intent intent)
    {
        String action = intent.getAction();

        return action != null &&
               action.equals("com.google.android.c2dm.intent.RECEIVE") &&
               PushMessageChecker.isFlareSDKPushMessage(intent);
    }

    /**
     * Starts the feedback service with action "delivered" for this deliveryId. Without a push
     * message config nothing is sent. A ClassCastException, such as an application context that is
     * not an Application, is logged and the broadcast goes on.
     */
    private void processPushMessage(Context context, Intent intent)
    {
        try
        {
            Application application = (Application) context.getApplicationContext();

            PushMessageConfig config = PushConfigProvider.getPushMessageConfig(application);
            if (config == null)
            {
                Logger.warn("PushMessagePlugin", "No push message config, not sending delivered feedback");
                return;
            }

            Intent intentService = new Intent(context, PushMessageFeedbackIntentService.class);

            String baseUrl = config.getBaseUrl();
            String gameId = config.getGameId();

            intentService.putExtra("baseUrl", baseUrl);
            intentService.putExtra("gameId", gameId);

            // Passed through as is, so an intent without this extra sends a null deliveryId.
            String deliveryId = intent.getStringExtra("deliveryId");
            intentService.putExtra("deliveryId", deliveryId);

            intentService.putExtra("action", "delivered");

            context.startService(intentService);
        }
        catch (ClassCastException exception)
        {
            Logger.warn("PushMessagePlugin", "Could not process push message", exception);
        }
    }

    /**
     * Cancels the previously created notifier first, then replaces it, so only one notifier is
     * held at a time.
     */
    private void showNotification(Context context, Bundle extras)
    {
        if (notifier != null)
        {
            notifier.cancel();
        }
        notifier = new PushMessageNotifier();
        notifier.showFlareSDKNotification(context, extras);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // With notifications disabled for the app, the broadcast is ignored entirely, including
        // the delivered feedback.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled())
        {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            for (String key : extras.keySet())
            {
                Object value = extras.get(key);
                // Each line shows the key, the value and the value's class name, or an empty class
                // name for a null value.
                String line = String.format("%s %s (%s)", key, value, value != null ? value.getClass().getName() : "");
                Logger.info("PushMessagePlugin", line);
            }

            if (isFlareSDKPushMessage(intent))
            {
                processPushMessage(context, intent);
            }

            // This branch runs whether or not isFlareSDKPushMessage matched.
            if (!PushMessageChecker.isApplicationInForeground())
            {
                // Missing meta-data counts as false, so banners are off unless the manifest
                // enables them.
                boolean show = FlareSDKResourceDataParser.getBoolean(context, KEY_META_DATA_BANNER_ENABLED, false);
                if (show)
                {
                    showNotification(context, extras);
                }
            }
        }

    }

}
