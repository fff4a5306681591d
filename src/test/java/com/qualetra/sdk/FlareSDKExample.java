package com.qualetra.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, and no more: Robolectric boots the app from the manifest (FlareSDKApplication
 * runs), the game's launcher activity goes through create/start/resume, and the game makes a few
 * calls. Start the stand-in backend first; run with: mvn -q test -Dtest=FlareSDKExample
 */
@RunWith(RobolectricTestRunner.class)
public class FlareSDKExample {

    public static class GameActivity extends Activity {
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // What the SDK logged while the app started, then everything from here on.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;

        ComponentName game = new ComponentName(application, GameActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(game, launcher);
        // The game's google-services values.
        FirebaseApp.initializeApp(application, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef").setApiKey("AIzaSyExampleExampleExampleExample000")
                .setProjectId("flare-game").setGcmSenderId("1234567890").build());
        Robolectric.buildActivity(GameActivity.class).setup();

        IFlareSDK sdk = FlareSDKApplication.sdk;
        sdk.setPlatformUser("player-1", "secret");
        sdk.getPlugins().getPushMessagePlugin().setPushMessagesToken("push-token-1");
        sdk.trackEvent("PlayerLevel", "{\"level\": 3}");
        sdk.trackTutorialCompleted();
        sdk.trackPurchase(0.99, "EUR", "gems_100", 1);

        // Let the requests to the backend finish and their answers reach the main thread.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();

        Log.i("FlareSDKExample", "sdkVersion: " + sdk.sdkVersion());
        Log.i("FlareSDKExample", "trackingUserAttributes: " + sdk.getTrackingUserAttributes());
        Log.i("FlareSDKExample", "platformUserId: " + sdk.getDebugInformation().platformUserId);

        // A game in incubation mode sets this meta-data in its manifest; the builder then loads
        // IncubationPlugin too, which registers the game user at the incubation gateway.
        Log.i("FlareSDKExample", "--- incubation mode ---");
        Bundle metaData = new Bundle();
        metaData.putBoolean("FlareSDKIncubationMode", true);
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData = metaData;
        String config = FlareSDKConfigReader.readConfig(application);
        IFlareSDK incubationSdk = new FlareSDKBuilder(application, config).build();
        // A receipt given before the login is kept until the game user is registered.
        incubationSdk.validateReceipt("EUR", "receipt-1", "signature-1");
        incubationSdk.setGameUserId("game-user-1");
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        incubationSdk.trackEvent("PlayerLevel", "{\"level\": 4}");
        // The user attributes go out in one batch after userAttributeUpdateDelaySeconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        Log.i("FlareSDKExample", "platformUserId: " + incubationSdk.getDebugInformation().platformUserId);

        // The next start with the same game user id logs in with the cached credentials.
        new FlareSDKBuilder(application, config).setGameUserId("game-user-1").build();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
