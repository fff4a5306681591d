package com.qualetra.sdk.pushmessageplugin;

import android.app.IntentService;
import android.content.Intent;

import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.util.Logger;

public class PushMessageFeedbackIntentService extends IntentService {

    public PushMessageFeedbackIntentService() {
        super("PushMessageFeedback");
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // All values come from intent extras; baseUrl and gameId build the API path.
        String baseUrl = intent.getStringExtra("baseUrl");
        String gameId = intent.getStringExtra("gameId");
        String deliveryId = intent.getStringExtra("deliveryId");
        final String action = intent.getStringExtra("action");

        // Without a deliveryId there is no delivery to report, so nothing is sent.
        if(deliveryId == null || deliveryId.isEmpty()){
            Logger.info("PushMessagePlugin", "PushMessages without deliveryId received. This is expected for PushMessages not received from MessageAPI");
            return;
        }

        MessageApiClient client = new MessageApiClient(baseUrl, gameId);
        MessageApiClient.PushNotificationFeedback feedback = new MessageApiClient.PushNotificationFeedback(action);
        // The post is asynchronous; onHandleIntent returns before either callback runs, and both
        // outcomes are only logged.
        client.sendFeedback(deliveryId, feedback, new HttpPostCallback<Void>() {
            @Override
            public void onResponse(int responseCode, Void responseContent) {
                Logger.info("PushMessagePlugin", String.format(action + " feedback response: %s", responseCode));
            }

            @Override
            public void onFailure(Throwable error) {
                Logger.info("PushMessagePlugin", String.format(action + " feedback error: %s", error));
            }
        });
    }
}
