/*
 * Robolectric tests of the SDK's main jobs: building without a config, sending events to the
 * incubation gateway, routing purchases, passing the platform user to plugins, controlling the log
 * level, the version and debug information, and the plugin getters. The inherited serverUrl,
 * answers, requestsTo, awaitRequests and await members play the gateway's side and wait for its
 * requests. setMetaData sets the manifest flags. The helpers below wrap plugin entries in a
 * staging section.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.qualetra.sdk.ktplayplugin.KtPlayPlugin;
import com.qualetra.sdk.profanityfilterplugin.ProfanityFilterPlugin;
import com.qualetra.sdk.pushmessageplugin.PushMessagePlugin;
import com.qualetra.sdk.social.SocialSystem;
import com.qualetra.sdk.uninitializedplugins.KtPlayPluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.PushMessagePluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.SocialSystemUninitialized;
import com.qualetra.sdk.util.LogLevel;
import com.qualetra.sdk.util.Logger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoreJobsTest extends SdkTestCase {
    /**
     * The text that every call of an SDK built without a config logs, and returns wherever it has
     * to return a string.
     */
    private static final String ERROR = "FlareSDK: No configuration file provided.";

    private IFlareSDK build(String section) {
        // Only a staging section is written, which is the section used unless the meta-data
        // FlareSDKLiveEnvironment is true.
        return new FlareSDKBuilder(application, "{\"staging\": {" + section + "}}").build();
    }

    private String incubation() {
        // Points the gateway at the test server with game id g, so events are posted to /g/events
        // and attributes to /g/users/<id>/attributes.
        return "\"IncubationPlugin\": {\"gameId\": \"g\", \"incubationGatewayUrl\": \"" + serverUrl + "\"}";
    }

    private static String facebook(boolean purchases) {
        // purchases becomes purchaseTrackingEnabled, the flag the purchase test switches on and
        // off.
        return "\"FacebookPlugin\": {\"facebookAppId\": \"123\", \"displayName\": \"G\", \"debugLog\": true,"
                + " \"loggingBehavior\": [\"APP_EVENTS\"], \"purchaseTrackingEnabled\": " + purchases + "}";
    }

    /**
     * Counts the lines ShadowLog captured under the tag whose message contains the text; the
     * purchase test uses it to count Facebook purchase events.
     */
    private static int logged(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void withoutConfigEveryCallIsHarmless() {
        // A null config yields FlareUninitializedSDK. None of the calls below, not even the
        // malformed JSON payload, may throw, and the logged error count above 20 shows that the
        // calls are logged rather than ignored.
        IFlareSDK sdk = new FlareSDKBuilder(application, null).setPlatformUser("p", "pw").build();

        assertTrue(sdk instanceof FlareUninitializedSDK);
        sdk.setPlatformUser("p", "pw");
        sdk.setGameUserId("u");
        sdk.setLogLevel(LogLevel.DEBUG);
        sdk.setDebugLogging(true);
        sdk.trackEvent("e");
        sdk.trackEvent("e", "{bad");
        sdk.trackEvent("e", Collections.<String, Object>emptyMap());
        sdk.trackPlayerLevel(1);
        sdk.trackTutorialStep("s");
        sdk.trackTutorialCompleted();
        sdk.trackPurchase(1, "EUR", "x", 1);
        sdk.validateReceipt("a", "b", "c");
        assertTrue(sdk.getPlugins().getSocialPlugin() instanceof SocialSystemUninitialized);
        assertTrue(sdk.getPlugins().getPushMessagePlugin() instanceof PushMessagePluginUninitialized);
        assertTrue(sdk.getPlugins().getKtPlayPlugin() instanceof KtPlayPluginUninitialized);
        assertTrue(sdk.getSocialSystem() instanceof SocialSystemUninitialized);
        assertTrue(sdk.getPushMessagePlugin() instanceof PushMessagePluginUninitialized);
        assertTrue(sdk.getKtPlayPlugin() instanceof KtPlayPluginUninitialized);
        assertEquals(ERROR, sdk.getDebugInformation().platformUserId);
        assertEquals(ERROR, sdk.getDebugInformation().deviceId);
        assertEquals(ERROR, sdk.sdkVersion());
        assertEquals(ERROR, sdk.getTrackingUserAttributes());
        assertFalse(sdk.hasNewTrackingUserAttributes());
        assertTrue(logged("FlareSDK", "No configuration file provided.") > 20);
    }

    @Test
    public void eventsReachTheIncubationGateway() throws Exception {
        setMetaData("FlareSDKIncubationMode", true);
        // The canned register answer carries the session s1 and platform user ev-p. The await
        // below waits until ev-p reaches the debug information, so events are sent only after
        // registration.
        answers.put("/register", new Object[]{200, "{\"sessionId\":\"s1\",\"user\":{\"platformUserId\":\"ev-p\",\"password\":\"pw\"}}"});
        IFlareSDK sdk = new FlareSDKBuilder(application, "{\"staging\": {" + incubation() + "}}").setGameUserId("u1").build();
        await(() -> "ev-p".equals(sdk.getDebugInformation().platformUserId));

        sdk.trackEvent("Boss");
        sdk.trackEvent("Boss", "{\"hp\": 3}");
        sdk.trackEvent("Boss", Collections.<String, Object>singletonMap("hp", "low"));
        sdk.trackPlayerLevel(7);
        sdk.trackTutorialStep("intro");
        sdk.trackTutorialCompleted();
        // Six tracking calls must give six separate requests, each carrying the session id s1 from
        // registration.
        await(() -> requestsTo("/g/events").size() == 6);

        List<String> events = new ArrayList<>();
        for (Request request : requestsTo("/g/events")) {
            assertTrue(request.body, request.body.contains("\"sessionId\":\"s1\""));
            // Everything up to the event object is removed, so that only the name and properties
            // remain to compare.
            events.add(request.body.replaceAll(".*\"event\":", ""));
        }
        // Worked outcomes: the 3 from the JSON string payload comes back as 3.0, while the map
        // value "low" and the level 7 keep their form. Level and tutorial calls get fixed event
        // names with level and tutorial_id properties, and calls without a payload send no
        // properties at all.
        assertEquals(List.of("{\"eventName\":\"Boss\"}}]",
                "{\"eventName\":\"Boss\"},\"properties\":{\"hp\":3.0}}]",
                "{\"eventName\":\"Boss\"},\"properties\":{\"hp\":\"low\"}}]",
                "{\"eventName\":\"PlayerLevel\"},\"properties\":{\"level\":7}}]",
                "{\"eventName\":\"TutorialStep\"},\"properties\":{\"tutorial_id\":\"intro\"}}]",
                "{\"eventName\":\"TutorialFinished\"}}]"), events);
    }

    @Test
    public void purchasesReachOnlyFlaggedPluginsOutsideIncubation() {
        setMetaData("FlareSDKIncubationMode", true);
        // This SDK has a Facebook plugin flagged for purchases but runs in incubation mode.
        // setMetaData() with no pairs then leaves incubation mode for the two builds that follow.
        IFlareSDK incubationSdk = build(facebook(true) + ", " + incubation());
        setMetaData();
        IFlareSDK unflagged = build(facebook(false));
        IFlareSDK flagged = build(facebook(true));
        Robolectric.buildActivity(Activity.class).setup();

        unflagged.trackPurchase(0.99, "EUR", "gems", 1);
        incubationSdk.trackPurchase(0.99, "EUR", "gems", 1);
        // Neither the unflagged plugin nor the one under incubation logs a Facebook purchase
        // event. The flagged plugin outside incubation logs exactly one.
        assertEquals(0, logged("FacebookSDK.AppEvents", "fb_mobile_purchase"));
        flagged.trackPurchase(0.99, "EUR", "gems", 1);
        assertEquals(1, logged("FacebookSDK.AppEvents", "fb_mobile_purchase"));
    }

    @Test
    public void platformUserReachesPluginsAndDebugInformation() throws Exception {
        setMetaData("FlareSDKIncubationMode", true);
        // CrashPlugin and IncubationPlugin are both configured, and the platform user is set on
        // the builder before build.
        IFlareSDK sdk = new FlareSDKBuilder(application, "{\"staging\": {\"CrashPlugin\": {\"appId\": \"a\"}, " + incubation() + "}}")
                .setPlatformUser("pu-1", "pw").build();
        assertEquals("pu-1", sdk.getDebugInformation().platformUserId);

        sdk.setPlatformUser("pu-2", "pw");
        assertEquals("pu-2", sdk.getDebugInformation().platformUserId);
        // CrashPlugin keeps the id in its cache storage, which writes JSON, so the string pu-2 is
        // stored with its quotes.
        assertEquals("\"pu-2\"", application.getSharedPreferences("CrashPlugin", Context.MODE_PRIVATE).getString("crashUserId", null));
        // IncubationPlugin, the last plugin, sends the attributes for that user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds of idle time let delayed work run. One attributes request for pu-2 and none
        // for pu-1 show that only the latest user is sent.
        assertEquals(1, awaitRequests("/g/users/pu-2/attributes").size());
        assertTrue(requestsTo("/pu-1/attributes").isEmpty());
    }

    @Test
    public void logLevelChangesWhatLoggerPrints() {
        IFlareSDK sdk = FlareSDKApplication.sdk;
        sdk.setLogLevel(LogLevel.ERROR);
        // At ERROR level, warn1 is dropped and error1 is printed.
        Logger.warn("Job9", "warn1");
        Logger.error("Job9", "error1");
        // Debug logging lets DEBUG messages through despite the ERROR level set just before.
        sdk.setDebugLogging(true);
        Logger.debug("Job9", "debug1");
        // Off: back to the staging default, INFO.
        sdk.setDebugLogging(false);
        Logger.debug("Job9", "debug2");
        Logger.info("Job9", "info2");

        List<String> printed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Job9")) {
            printed.add(item.msg);
        }
        assertEquals(List.of("error1", "debug1", "info2"), printed);
    }

    @Test
    public void versionAndSharedDebugInformation() {
        IFlareSDK sdk = FlareSDKApplication.sdk;
        setMetaData("FlareSDKIncubationMode", true);
        // An incubation-mode SDK is built beside the application's own SDK.
        IFlareSDK incubationSdk = build(incubation());

        assertEquals("5.1.0", sdk.sdkVersion());
        assertEquals("5.1.0", incubationSdk.sdkVersion());
        // Both SDKs return the same FlareSDKDebug object, so a change made through one shows in
        // the other.
        assertSame(sdk.getDebugInformation(), incubationSdk.getDebugInformation());
        // With deviceId cleared, setting up an activity must fill the id in again.
        sdk.getDebugInformation().deviceId = null;
        Robolectric.buildActivity(Activity.class).setup();
        assertNotNull(sdk.getDebugInformation().deviceId);
    }

    @Test
    public void pluginsAndDeprecatedGetters() {
        IFlareSDK sdk = FlareSDKApplication.sdk;
        FlareSDKPluginContainer plugins = sdk.getPlugins();
        assertTrue(plugins.getSocialPlugin() instanceof SocialSystem);
        assertTrue(plugins.getPushMessagePlugin() instanceof PushMessagePlugin);
        assertTrue(plugins.getKtPlayPlugin() instanceof KtPlayPlugin);
        assertTrue(plugins.getProfanityFilterPlugin() instanceof ProfanityFilterPlugin);
        assertSame(plugins.getSocialPlugin(), sdk.getSocialSystem());
        assertSame(plugins.getPushMessagePlugin(), sdk.getPushMessagePlugin());
        assertSame(plugins.getKtPlayPlugin(), sdk.getKtPlayPlugin());

        // With an empty staging section, the push message and KtPlay plugins stay uninitialized,
        // while the social system is present anyway.
        IFlareSDK bare = build("");
        assertTrue(bare.getPushMessagePlugin() instanceof PushMessagePluginUninitialized);
        assertTrue(bare.getKtPlayPlugin() instanceof KtPlayPluginUninitialized);
        assertTrue(bare.getSocialSystem() instanceof SocialSystem);
    }
}
