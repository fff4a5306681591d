/*
 * Robolectric tests for the push message plugin: registering the device's push settings with the
 * message API, sending delivery and selection feedback, and turning incoming push broadcasts into
 * notifications whose taps open the game. pushPlugin() builds an SDK pointed at the test server
 * and waits for the serial AsyncTask queue so the device id is known. It then sets a platform user
 * and a token, which produces the first settings request. Pushes go through broadcast(), which
 * sets the foreground flag and drains the main looper so the receiver has run before any assert.
 * Feedback aimed at the asset config's baseUrl is checked through logged() instead of through
 * server requests.
 */
package com.qualetra.sdk.pushmessageplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.gson.Gson;
import com.qualetra.sdk.ActivitiesTest;
import com.qualetra.sdk.FlareSDKApplication;
import com.qualetra.sdk.FlareSDKBuilder;
import com.qualetra.sdk.IFlareSDK;
import com.qualetra.sdk.SdkTestCase;
import com.qualetra.sdk.flaresdk.R;
import com.qualetra.sdk.uninitializedplugins.PushMessagePluginUninitialized;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PushTest extends SdkTestCase {

    /**
     * Path for game g1 and user-1, the platform user that pushPlugin sets.
     */
    private static final String SETTINGS = "/games/g1/users/user-1/pushNotificationSettings";

    /**
     * Counts the lines logged under the PushMessagePlugin tag that start with prefix, so a test
     * can assert that a message appeared exactly once.
     */
    private static long logged(String prefix) {
        return ShadowLog.getLogsForTag("PushMessagePlugin").stream().filter(item -> item.msg.startsWith(prefix)).count();
    }

    /**
     * The entry is nested under the "staging" environment with info logging turned on.
     */
    private IFlareSDK buildSdk(String pushEntry) {
        return new FlareSDKBuilder(application,
                "{\"staging\": {\"logLevel\": \"info\", \"PushMessagePlugin\": " + pushEntry + "}}").build();
    }

    /** An SDK whose push plugin talks to the test server, once device id, user and token are known. */
    private IPushMessagePlugin pushPlugin() throws InterruptedException {
        // Firebase is cleared and then initialised with fixed options, so a default FirebaseApp
        // exists while the SDK is built, whatever earlier tests left behind.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(application, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef").setApiKey("AIzaSyExampleExampleExampleExample000")
                .setProjectId("flare-game").setGcmSenderId("1234567890").build());
        FlareSDKApplication.sdk = buildSdk("{\"baseUrl\": \"" + serverUrl + "\", \"gameId\": \"g1\"}");
        // AsyncTasks run one after another: once this one ran, the plugin has its device id.
        AtomicBoolean deviceIdKnown = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> deviceIdKnown.set(true));
        // Blocks until the task has run, so every task queued before it has finished too.
        await(deviceIdKnown::get);
        IPushMessagePlugin plugin = FlareSDKApplication.sdk.getPlugins().getPushMessagePlugin();
        // The user id and password set here appear in the settings path and in the "password"
        // field of the request body.
        FlareSDKApplication.sdk.setPlatformUser("user-1", "pw");
        FirebaseApp.clearInstancesForTest(); // leaves no Firebase app to later tests
        // No token has been set yet, so messaging still reports disabled.
        assertFalse(plugin.isPushMessagingEnabled());
        // With device id, user and token all known, the settings are posted. Waiting for that
        // request means callers start with exactly one recorded request.
        plugin.setPushMessagesToken("token-1");
        awaitRequests(SETTINGS);
        return plugin;
    }

    @Test
    public void settingsAndFeedbackGoToTheMessageApi() throws Exception {
        IPushMessagePlugin plugin = pushPlugin();
        // The deviceId in the body must equal InstanceID's id for this application. enabled is
        // true because notifications are allowed at this point.
        assertEquals("{\"password\":\"pw\",\"deviceId\":\"" + InstanceID.getInstance(application).getId()
                + "\",\"pushNotificationService\":\"FCM\",\"deviceToken\":\"token-1\",\"enabled\":true}", requests.get(0).body);
        assertTrue(plugin.isPushMessagingEnabled());

        // Only deliveryId is needed: it becomes the delivery segment of the feedback path.
        Map<String, String> push = Collections.singletonMap("deliveryId", "d1");
        plugin.sendDeliveredFeedback(push);
        plugin.sendSelectedFeedback(push);
        // "2" is the button number, which turns the action into actionbutton_2_selected.
        plugin.sendSelectedFeedback(push, "2");
        plugin.sendMediaDownloadedFeedback(push);
        String feedback = "/games/g1/pushnotification/deliveries/d1/feedback";
        // Feedback is posted asynchronously. The list asserted below also pins the order: the four
        // posts arrive in the order of the calls.
        await(() -> requestsTo(feedback).size() == 4);
        assertEquals("[" + feedback + " {\"action\":\"delivered\"}, " + feedback + " {\"action\":\"selected\"}, "
                + feedback + " {\"action\":\"actionbutton_2_selected\"}, " + feedback + " {\"action\":\"media_downloaded\"}]",
                requestsTo(feedback).toString());

        // Notifications are turned off at the system level and an activity is started. Afterwards
        // the plugin reports messaging disabled and posts the settings again with enabled false.
        shadowOf(application.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(plugin.isPushMessagingEnabled());
        await(() -> requestsTo(SETTINGS).size() == 2);
        assertTrue(requestsTo(SETTINGS).get(1).body.endsWith("\"enabled\":false}"));
    }

    @Test
    public void tokenRefreshHandsTheSameDeviceIdToThePlugin() throws Exception {
        pushPlugin();
        // The system starts the service its manifest entry names for this action.
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage(application.getPackageName());
        // The system resolves the refresh action to DeviceIdService through the manifest.
        assertEquals(DeviceIdService.class.getName(), application.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        // Two starts with different start ids: each one runs a refresh and stops the service
        // itself.
        for (int startId = 1; startId <= 2; startId++) {
            DeviceIdService service = Robolectric.buildService(DeviceIdService.class, refresh).create().startCommand(0, startId).get();
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
        // Three requests: the one from pushPlugin plus one per refresh. The loop checks that all
        // three have the same path and body, so the device id stays the same across refreshes.
        await(() -> requests.size() == 3);
        assertEquals(3, requests.size());
        for (Request request : requests) {
            assertEquals(SETTINGS + " " + requests.get(0).body, request.toString());
        }
    }

    /**
     * Extras are given as key/value pairs, even index for the key and odd for the value. An odd
     * count would run past the end of the array. The explicit class sends the intent straight to
     * PushMessageReceiver.
     */
    private Intent push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(application, PushMessageReceiver.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private void broadcast(boolean foreground, Intent push) {
        // A static flag on PushMessageChecker: in the last tests a foreground push is reported but
        // shows no banner.
        PushMessageChecker.setApplicationInForeground(foreground);
        application.sendBroadcast(push);
        // sendBroadcast delivers on the main looper, and idling runs the receiver before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A push with a picture arrives while the game is in the background; returns its notification. */
    private Notification receivePush() throws InterruptedException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x3 PNG; its width of 4 is checked later to prove that the big picture is this
        // download.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The picture is served from the test server, so mediaUrl below can point at it.
        server.createContext("/media.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        // Two buttons, each with a title and an openUrl, plus a mediaUrl that forces a download
        // before the notification is posted.
        broadcast(false, push("deliveryId", "d1", "title", "Hello", "text", "World", "buttonCount", "2",
                "button1Title", "Play", "button1OpenUrl", "game://play", "button2Title", "Skip",
                "button2OpenUrl", "game://skip", "mediaUrl", serverUrl + "/media.png"));
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        // The notification appears only after the download, so the test waits for it.
        await(() -> shadowOf(manager).size() == 1);
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void pushInTheBackgroundReportsDeliveryAndShowsANotification() throws Exception {
        Notification notification = receivePush();
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(4, shadowOf(notification).getBigPicture().getWidth());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(2, notification.actions.length);
        assertEquals("Play", notification.actions[0].title);
        assertEquals("Skip", notification.actions[1].title);
        // Media feedback goes to the asset config's baseUrl, where nothing listens in tests.
        assertEquals(1, logged("Sending media_downloaded feedback for push d1"));

        // Delivery feedback goes out as a started service whose extras carry the base URL from the
        // asset config.
        Intent delivered = shadowOf(application).getNextStartedService();
        assertEquals("http://127.0.0.1:8080", delivered.getStringExtra("baseUrl"));
        // What the feedback service posts, pointed at the test server.
        Robolectric.buildService(PushMessageFeedbackIntentService.class, delivered.putExtra("baseUrl", serverUrl))
                .create().startCommand(0, 1);
        // The game id is flaregame from the asset config, not g1 from an SDK config.
        assertEquals("[/games/flaregame/pushnotification/deliveries/d1/feedback {\"action\":\"delivered\"}]",
                awaitRequests("/feedback").toString());
    }

    @Test
    // Instrumented, the notifier's System.currentTimeMillis stands still: one push's intents share a millisecond.
    @Config(instrumentedPackages = "com.qualetra.sdk.pushmessageplugin")
    public void tappingThePushReportsSelectionAndOpensTheGame() throws Exception {
        // Registers ActivitiesTest.GameActivity as the game, which the tap is expected to start.
        ActivitiesTest.registerGame(application);
        Notification notification = receivePush();
        // Replaying the saved intent of the content PendingIntent stands for tapping the
        // notification.
        Activity tap = Robolectric.buildActivity(PushMessageIntentActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals(ActivitiesTest.GameActivity.class.getName(),
                shadowOf(tap).getNextStartedActivity().getComponent().getClassName());
        // After starting the game, the tap activity finishes itself.
        assertTrue(tap.isFinishing());
        assertEquals(1, logged("Sending selected feedback for push d1"));

        IPushMessagePlugin plugin = FlareSDKApplication.sdk.getPlugins().getPushMessagePlugin();
        // The clicked push comes back as JSON of its extras. Reading it consumes it, so a second
        // read gives "{}".
        Map<?, ?> clicked = new Gson().fromJson(plugin.consumeClickedPushMessageDataAsJson(), Map.class);
        assertEquals("d1", clicked.get("deliveryId"));
        assertEquals("Hello", clicked.get("title"));
        assertEquals("{}", plugin.consumeClickedPushMessageDataAsJson());

        // Each button reports itself and hands the game its own openUrl.
        for (int button = 1; button <= 2; button++) {
            Robolectric.buildActivity(PushMessageIntentActivity.class,
                    shadowOf(notification.actions[button - 1].actionIntent).getSavedIntent()).setup();
            assertEquals(1, logged("Sending actionbutton_" + button + "_selected feedback for push d1"));
            clicked = new Gson().fromJson(plugin.consumeClickedPushMessageDataAsJson(), Map.class);
            assertEquals(button == 1 ? "game://play" : "game://skip", clicked.get("openUrl"));
        }
    }

    /** A game without a launcher activity whose assets hold this flaresdk.json, or none when null. */
    public static class GameWithConfig extends Application {
        /**
         * Static so a test can set it before each push the application handles.
         */
        static String config;

        @Override
        public AssetManager getAssets() {
            try {
                AssetManager assets = AssetManager.class.getConstructor().newInstance();
                if (config != null) {
                    File apk = File.createTempFile("assets", ".apk");
                    apk.deleteOnExit();
                    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                        zip.putNextEntry(new ZipEntry("assets/flaresdk.json"));
                        // Encoded with the platform default charset.
                        zip.write(config.getBytes());
                    }
                    AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
                }
                return assets;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    @Config(application = GameWithConfig.class)
    public void withoutAUsablePushConfigOrGameActivityAPushIsShownAndTappedButNotReported() {
        // No config file, then an entry without the required small icon.
        for (String config : Arrays.asList(null, "{\"staging\": {\"PushMessagePlugin\": {\"baseUrl\": \""
                + serverUrl + "\", \"gameId\": \"g1\"}}}")) {
            GameWithConfig.config = config;
            broadcast(false, push("deliveryId", "d1", "title", "Hello"));
            // No feedback service is started, so the delivery is not reported.
            assertNull(shadowOf(application).getNextStartedService());
            // The notification is still shown in both cases.
            assertEquals(1, shadowOf(application.getSystemService(NotificationManager.class)).size());

            Activity tap = Robolectric.buildActivity(PushMessageIntentActivity.class,
                    new Intent().putExtra("deliveryId", "d1")).setup().get();
            // No game activity is registered, so the tap starts nothing.
            assertNull(shadowOf(tap).getNextStartedActivity());
            assertTrue(tap.isFinishing());
        }
        // Neither case logged any feedback.
        assertEquals(0, logged("Sending"));
    }

    @Test
    public void onlyPushesWithDeliveryIdCountAndBannersOnlyInTheBackground() {
        // A null bundle, a missing deliveryId and an empty deliveryId are each rejected.
        assertFalse(PushMessageChecker.isFlareSDKPushMessage((Bundle) null));
        Bundle extras = new Bundle();
        assertFalse(PushMessageChecker.isFlareSDKPushMessage(extras));
        extras.putString("deliveryId", "");
        assertFalse(PushMessageChecker.isFlareSDKPushMessage(extras));

        // This push has no deliveryId.
        broadcast(false, push("title", "not from Flare"));
        // The next banner cancels the notifier of the push above, which had nothing to show.
        broadcast(false, push("deliveryId", "d2", "title", "T2"));
        // In the foreground the delivery is still reported (d3 below) but no banner is posted.
        broadcast(true, push("deliveryId", "d3", "title", "T3"));
        shadowOf(application.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With notifications disabled, d4 gets neither a feedback service nor a banner.
        broadcast(false, push("deliveryId", "d4", "title", "T4"));

        // Started services are taken in order: d2, then d3, then none.
        assertEquals("d2", shadowOf(application).getNextStartedService().getStringExtra("deliveryId"));
        assertEquals("d3", shadowOf(application).getNextStartedService().getStringExtra("deliveryId"));
        assertNull(shadowOf(application).getNextStartedService());
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        // Only d2 produced a banner.
        assertEquals(1, shadowOf(manager).size());
        assertEquals("T2", shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushConfigsNeedTheirRequiredValues() {
        // The entries lack gameId, lack baseUrl, and have an empty baseUrl. Each one leaves the
        // plugin uninitialized.
        for (String entry : Arrays.asList("{\"baseUrl\": \"" + serverUrl + "\"}", "{\"gameId\": \"g1\"}",
                "{\"gameId\": \"g1\", \"baseUrl\": \"\"}")) {
            assertTrue(entry, buildSdk(entry).getPlugins().getPushMessagePlugin() instanceof PushMessagePluginUninitialized);
        }
        // Read from the application's flaresdk.json asset.
        PushMessageConfig asset = PushConfigProvider.getPushMessageConfig(application);
        assertEquals("http://127.0.0.1:8080 flaregame ic_notification 1", asset.getBaseUrl() + " " + asset.getGameId()
                + " " + asset.pushNotificationSmallIcon + " " + asset.pushMessagePriority);

        Map<String, Object> config = new HashMap<>();
        config.put("gameId", "g1");
        config.put("baseUrl", serverUrl);
        // Given as a double, as a parsed JSON number would be.
        config.put("pushMessagePriority", 2.9);
        // With the second argument true, a config without pushNotificationSmallIcon is rejected.
        assertFalse(new PushMessageConfig().initialize(config, true));
        config.put("pushNotificationSmallIcon", "icon");
        PushMessageConfig withIcon = new PushMessageConfig();
        assertTrue(withIcon.initialize(config, true));
        // 2.9 becomes 2, so the priority is truncated, not rounded.
        assertEquals(2, withIcon.pushMessagePriority);
    }
}
