/*
 * Tests three plugins of the SDK that the application built at boot, plus one KTPlay set-up built
 * from inline config. The social checks register viewer activities in Robolectric's package
 * manager one scheme at a time, then read the intents the plugin started from the shadow
 * application's queue, so each step depends on which schemes earlier steps made viewable. The
 * profanity check switches the display language. The KTPlay check resets the library's static
 * user, picks a region and reads the result back from the tracking user attributes.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.ktplay.open.KTAccountManager;
import com.qualetra.sdk.ktplayplugin.IKtPlayPlugin;
import com.qualetra.sdk.profanityfilterplugin.IProfanityFilterPlugin;
import com.qualetra.sdk.social.ISocialSystem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.UUID;

public class PluginsTest extends SdkTestCase {

    /** Registers an app whose activity views URLs of the scheme. */
    private void viewerFor(String scheme) throws Exception {
        // The package comes from the scheme, so each scheme gets its own app: "fb" gives
        // com.example.fb.
        ComponentName viewer = new ComponentName("com.example." + scheme, "com.example.Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Implicit VIEW intents resolve only against activities in the default category, so
        // without it the filter would never match.
        filter.addDataScheme(scheme);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void socialPagesOpenTheFirstTemplateAnAppViewsAndLinksAreShared() throws Exception {
        ISocialSystem social = FlareSDKApplication.sdk.getPlugins().getSocialPlugin();
        ShadowApplication started = shadowOf(application);
        started.clearNextStartedActivities(); // the user agreement the app showed at start
        // No app views any scheme yet, so no template can open and nothing is started.
        assertFalse(social.openSocialPage("facebook", "flare"));
        viewerFor("https");
        assertTrue(social.openSocialPage("facebook", "flare"));
        assertEquals("https://www.facebook.com/flare", started.getNextStartedActivity().getDataString());
        viewerFor("fb");
        // Once "fb" is viewable too, the app template wins over the web one, so templates are
        // tried in a fixed order and the first viewable one is opened.
        assertTrue(social.openSocialPage("facebook", "flare"));
        Intent view = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("fb://page/flare", view.getDataString());
        // An unknown network has no templates, so the call fails whatever viewers exist.
        assertFalse(social.openSocialPage("unknown", "flare"));

        // No app views "none", so the plugin falls back to the second URL, which an https viewer
        // opens.
        assertTrue(social.openSocialPageWithUrl("none://page", "https://flare.example/page"));
        assertEquals("https://flare.example/page", started.getNextStartedActivity().getDataString());
        // An empty queue proves each call above started exactly one activity.
        assertNull(started.getNextStartedActivity());

        social.shareLinkWithDescription("no link", "Flare");
        // Text that is not a link starts nothing, not even a chooser.
        assertNull(started.getNextStartedActivity());
        social.shareLinkWithDescription("https://flare.example/game", "Flare");
        Intent chooser = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes out as a SEND intent wrapped in a chooser, with the link as its text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://flare.example/game", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void profanityFilterUsesTheDisplayLanguageAndEnglish() {
        IProfanityFilterPlugin filter = FlareSDKApplication.sdk.getPlugins().getProfanityFilterPlugin();
        assertFalse(filter.isBlacklisted("damn"));
        // No German list in the assets: only the appended English one applies.
        filter.setDisplayLanguage("de-DE");
        // Matching ignores case and surrounding spaces: " Damn " is caught.
        assertTrue(filter.isBlacklisted(" Damn "));
        assertFalse(filter.isBlacklisted("hallo"));
    }

    @Test
    public void ktPlayStartsInTheSetRegionForThePlatformUser() throws Exception {
        // The KTPlay stand-in keeps its logged-in user across tests; start logged out.
        Field user = KTAccountManager.class.getDeclaredField("loggedInUser");
        user.setAccessible(true);
        // The field is static, so null is passed as both owner and value.
        user.set(null, null);
        IFlareSDK sdk = new FlareSDKBuilder(application, "{\"staging\": {\"KtPlayPlugin\": {\"appKeys\": {"
                + "\"eu\": {\"appKey\": \"euKey\", \"appSecret\": \"euSecret\", \"appId\": \"euId\"},"
                + "\"cn\": {\"appKey\": \"cnKey\", \"appSecret\": \"cnSecret\", \"appId\": \"cnId\"}}}}}").build();
        IKtPlayPlugin ktPlay = sdk.getPlugins().getKtPlayPlugin();

        // A region with no key set is refused and leaves the region open.
        assertFalse(ktPlay.setRegion("mars"));
        // A region with keys set is accepted while no platform user is known.
        assertTrue(ktPlay.setRegion("eu"));
        // Before a platform user is set, KTPlay has no user to report.
        assertFalse(new JSONObject(sdk.getTrackingUserAttributes()).has("ktplay_user_id"));
        sdk.setPlatformUser("player-1", "token");
        // After the platform user is set, the region is fixed: "cn" is refused and "eu" stays.
        assertFalse(ktPlay.setRegion("cn"));

        JSONObject attributes = new JSONObject(sdk.getTrackingUserAttributes());
        // The stand-in derives the user from the app key KTPlay was started with.
        assertEquals("kt-" + UUID.nameUUIDFromBytes("euKey:player-1".getBytes()), attributes.get("ktplay_user_id"));
        // App id and region come from the "eu" key set chosen before the user was set.
        assertEquals("euId", attributes.get("ktplay_app_id"));
        assertEquals("eu", attributes.get("ktplay_region"));
    }
}
