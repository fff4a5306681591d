/*
 * Tests the AppsFlyer and Facebook plugins by reading what the libraries themselves log, captured
 * by ShadowLog, instead of any network traffic. For AppsFlyer it checks a single start across
 * several activities, that the first platform user is kept, that the conversion listener follows
 * activity lifetimes, and the launch, login and re-engagement requests. For Facebook it checks
 * that config maps SDK events to library events with their payload, that events before the first
 * activity are dropped, and that app link query parameters become user attributes.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.qualetra.sdk.appsflyerplugin.AppsFlyerPlugin;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ThirdPartyPluginsTest extends SdkTestCase {

    /** What a library logged: messages with the text under tags starting with the prefix. */
    private static List<String> logged(String tagPrefix, String text) {
        // Matches by tag prefix and message substring, so several library tags are covered; the
        // order of the captured log is kept.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith(tagPrefix) && item.msg.contains(text)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /**
     * "eventName customerUserId" of each request AppsFlyer's debug log shows it sending. Its
     * cache of failed requests names files by the millisecond, so two failing at once keep one.
     */
    private static List<String> appsFlyerRequests() {
        List<String> requests = new ArrayList<>();
        for (String data : logged("AppsFlyer_", "data: {")) {
            try {
                // The JSON starts at the first brace. A request without an event name gives "", so
                // a launch reads " player-1".
                JSONObject post = new JSONObject(data.substring(data.indexOf('{')));
                requests.add(post.optString("eventName") + " " + post.optString("appUserId"));
            } catch (JSONException e) {
                // Turns malformed JSON into a test failure rather than skipping the line.
                throw new AssertionError(e);
            }
        }
        return requests;
    }

    @Test
    public void appsFlyerStartsOnceTracksTheFirstUserAndReEngagement() throws Exception {
        // An unresolvable host: every request fails at once; the debug log shows what was sent.
        AppsFlyerLib.getInstance().setHostName("invalid");
        // With the debug log on, each request's data shows up under the library's log tags.
        AppsFlyerLib.getInstance().setDebugLog(true);
        IFlareSDK sdk = FlareSDKApplication.sdk;
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Two activities came up, but the library was initialized only once.
        assertEquals(1, logged("AppsFlyer_", "Initializing AppsFlyer SDK").size());

        sdk.setPlatformUser("player-1", "token");
        sdk.setPlatformUser("player-2", "token");
        // The second platform user does not replace the first.
        assertEquals("player-1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));

        // AppsFlyer's registered conversion listener (an obfuscated static getter).
        Method listener = AppsFlyerLib.class.getDeclaredMethod("\u0971");
        listener.setAccessible(true);
        // Kept while an activity lives, and registered again by the next one after the last.
        first.destroy();
        // The second activity still lives, so the listener stays registered.
        assertTrue(listener.invoke(null) instanceof AppsFlyerPlugin);
        second.destroy();
        // After the last activity is destroyed, the listener is cleared.
        assertNull(listener.invoke(null));
        Robolectric.buildActivity(Activity.class).setup();
        // A new activity after that registers the listener again.
        assertTrue(listener.invoke(null) instanceof AppsFlyerPlugin);
        ((AppsFlyerConversionListener) listener.invoke(null)).onAppOpenAttribution(new HashMap<>());

        // The dev key comes from the application's asset config.
        assertEquals("flareDevKey0123456789", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        // The leading space matches the "eventName appUserId" format when the event name is empty,
        // as for the launch request.
        String user = " player-1";
        // Polls the log until the launch, login and re-engagement requests have all been sent.
        await(() -> appsFlyerRequests().containsAll(List.of(user, "af_login" + user, "af_re_engage" + user)));
        assertTrue(appsFlyerRequests().contains("af_re_engage" + user));
        // Login is sent once even though the platform user was set twice.
        assertEquals(1, Collections.frequency(appsFlyerRequests(), "af_login" + user));
    }

    @Test
    public void facebookLogsMappedEventsAfterTheFirstActivityAndReadsAppLinks() throws Exception {
        // APP_EVENTS logging makes the Facebook SDK log each event it is handed.
        IFlareSDK sdk = new FlareSDKBuilder(application, "{\"staging\": {\"FacebookPlugin\": {"
                + "\"facebookAppId\": \"123456789012345\", \"displayName\": \"Flare\", \"debugLog\": true,"
                + " \"loggingBehavior\": [\"APP_EVENTS\"], \"events\": {\"PlayerLevel\": {"
                + "\"name\": \"FBSDKAppEventNameAchievedLevel\", \"payload\": {\"fb_level\": \"%level%\"}}}}}}").build();
        // Tracked before any activity exists, so this level is dropped.
        sdk.trackPlayerLevel(2);

        Bundle appLink = new Bundle();
        // A "userattr[campaign]" query parameter becomes the "campaign" user attribute.
        appLink.putString("target_url", "https://flare.example/open?userattr[campaign]=spring");
        Robolectric.buildActivity(Activity.class, new Intent().putExtra("al_applink_data", appLink)).setup();
        sdk.trackTutorialCompleted();
        sdk.trackPlayerLevel(3);

        List<String> levels = logged("FacebookSDK", "fb_level");
        // Only one level event is logged, the one tracked after the activity started.
        assertEquals(1, levels.size());
        assertTrue(levels.get(0), levels.get(0).contains("\"_eventName\":\"fb_mobile_level_achieved\""));
        // The payload's "%level%" placeholder is replaced by the tracked level, 3.
        assertTrue(levels.get(0).contains("\"fb_level\":\"3\""));
        // The tutorial event has no mapping under "events", so nothing is handed to the Facebook
        // SDK.
        assertTrue(logged("FacebookSDK", "TutorialFinished").isEmpty());
        assertEquals("spring", new JSONObject(sdk.getTrackingUserAttributes()).get("campaign"));
    }
}
