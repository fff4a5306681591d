/*
 * Holds a process-wide foreground flag that other code sets. It also tells whether a push message
 * carries a non-empty deliveryId string in its extras, which marks it as sent by Flare SDK.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.content.Intent;
import android.os.Bundle;

public class PushMessageChecker {

    //Whether the application is currently in the foreground
    private static boolean isApplicationInForeground = false;

    public static boolean isApplicationInForeground() {
        return isApplicationInForeground;
    }

    public static void setApplicationInForeground(boolean inForeground) {
        isApplicationInForeground = inForeground;
    }

    /*For verifying if the push message was sent from Flare SDK*/
    public static boolean isFlareSDKPushMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        return isFlareSDKPushMessage(extras);
    }

    public static boolean isFlareSDKPushMessage(Bundle pushMessageExtras) {

        // Null or empty extras, such as from an Intent without extras, give false. A deliveryId
        // that is missing, not a string, or empty also gives false.
        if (pushMessageExtras != null && pushMessageExtras.size() != 0) {
            String deliveryId = pushMessageExtras.getString("deliveryId");
            if (deliveryId != null && !deliveryId.isEmpty()) {
                return true;
            }
        }

        return false;
    }

}
