/*
 * Serves as the target of a tapped push notification. On each resume it saves the intent's extras
 * through PushMessagePreferences, and sends a selected or action-button feedback event to the
 * message API when the extras carry a deliveryId. It then resolves the app's start activity,
 * launches it as a new task and finishes. getMainActivity takes the class name from the
 * FlareSDKPushNotificationMainActivity manifest meta-data and falls back to the package's launch
 * intent.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.qualetra.sdk.FlareSDKMetaDataParser;
import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.util.Logger;

public class PushMessageIntentActivity extends Activity {

    /**
     * Meta-data key read by getMainActivity; its value must be a fully qualified activity class
     * name.
     */
    private static final String KEY_META_DATA_MAIN_ACTIVITY = "FlareSDKPushNotificationMainActivity";

    /**
     * Returns null when neither the meta-data nor the launch intent gives a class name, or when
     * Class.forName cannot load that name, so callers must handle null.
     */
    public static Class getMainActivity(Application application) {
        String fullyQualifiedPathToMainActivity = FlareSDKMetaDataParser.getString(application,KEY_META_DATA_MAIN_ACTIVITY,null);

        // Set Main Activity inside AndroidManifest.xml to change it for default flow
        if (fullyQualifiedPathToMainActivity == null || fullyQualifiedPathToMainActivity.length() == 0 || fullyQualifiedPathToMainActivity.equals("android.app.Activity")) {
            Logger.info(PushMessagePlugin.LOG_TAG, "No custom start activity set for PushMessages. You can add <meta-data android:name=FlareSDKPushNotificationMainActivity android:value=\"your.app.Activity\" />");
            String packageName = application.getApplicationContext().getPackageName();
            Intent launcherIntent = application.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);

            // getLaunchIntentForPackage returns null when the package declares no launcher
            // activity; the name then stays null and no class is loaded.
            if (launcherIntent != null && launcherIntent.getComponent() != null) {
                fullyQualifiedPathToMainActivity = launcherIntent.getComponent().getClassName();
            } else {
                fullyQualifiedPathToMainActivity = null;
            }
        }

        Logger.info(PushMessagePlugin.LOG_TAG, String.format("Using %s as startActivity for selected push notification", fullyQualifiedPathToMainActivity));
        Class startActivity = null;

        if (fullyQualifiedPathToMainActivity != null) {
            try {
                // A misspelt or unknown name lands in the catch, which only logs, so the method
                // returns null.
                startActivity = Class.forName(fullyQualifiedPathToMainActivity);
            } catch (ClassNotFoundException e) {
                Logger.error(PushMessagePlugin.LOG_TAG, "Custom start activity for PushMessages could not be found. Check manifest entry: <meta-data android:name=FlareSDKPushNotificationMainActivity android:value=" + fullyQualifiedPathToMainActivity + " />");
            }
        }
        return startActivity;
    }


    /**
     * Stores the tapped message's extras for later use, reports the tap when a deliveryId is
     * present, then hands over to the main activity, if one is found, and closes this one.
     */
    private void handleIntent(Intent receiveIntent) {

        // deliveryId and buttonId are string extras copied onto the intent by
        // PushMessageNotifier.getNotificationPendingIntent; buttonId is present only when an
        // action button was tapped.
        String deliveryId = receiveIntent.getStringExtra("deliveryId");
        PushMessagePreferences preferences = new PushMessagePreferences(getApplication());
        // Saved before feedback and navigation, so consumeClickedPushMessageData can read the
        // message even when no main activity is found.
        preferences.saveMessage(receiveIntent.getExtras());
        if (deliveryId != null) {
            sendSelectedFeedback(
                    PushConfigProvider.getPushMessageConfig(getApplication()),
                    deliveryId,
                    receiveIntent.getStringExtra("buttonId"));
        }
        else {
            Logger.warn(PushMessagePlugin.LOG_TAG,"Intent did not contain deliveryId, not sending selected feedback");
        }

        Class mainActivity = getMainActivity(getApplication());
        // With no start activity this screen just closes; the saved message stays available for a
        // later consume call.
        if (mainActivity == null) {
            finish();
            return;
        }
        Intent mainIntent = new Intent(this, mainActivity);

        // The MAIN action and LAUNCHER category match the intent a launcher uses to start the
        // activity.
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        startActivity(mainIntent);
        finish();
    }

    /**
     * A null config skips the send with a warning, so navigation still goes ahead in handleIntent.
     */
    private void sendSelectedFeedback(PushMessagePluginConfig config, String deliveryId, String buttonId) {
        if (config == null) {
            Logger.warn(PushMessagePlugin.LOG_TAG, "No push message config, not sending selected feedback");
            return;
        }

        // A body tap gives "selected"; buttonId "2" gives "actionbutton_2_selected".
        final String action = buttonId == null ? "selected" : "actionbutton_" + buttonId + "_selected";
        MessageApiClient.PushNotificationFeedback feedbackEvent = new MessageApiClient.PushNotificationFeedback(action);
        MessageApiClient client = new MessageApiClient(
                config.getBaseUrl(),
                config.getGameId());

        // Both success and failure are only logged; nothing here waits on or reacts to the result.
        client.sendFeedback(deliveryId, feedbackEvent, new HttpPostCallback<Void>() {
            @Override
            public void onFailure(Throwable throwable) {
                Logger.info(PushMessagePlugin.LOG_TAG, action + String.format(" feedback error: %s", throwable));
            }

            @Override
            public void onResponse(int statusCode, Void responseBody) {
                Logger.info(PushMessagePlugin.LOG_TAG, action + String.format(" feedback response: %s", statusCode));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, each time with the intent the activity was started with.
        handleIntent(getIntent());
    }
}
