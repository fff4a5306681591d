/*
 * Tests how the SDK collects user attributes: device values known once it is built, attributes
 * taken from deeplinks opened through the proxy activity, and the single batch posted once a game
 * user id is set. Each test opens a link with open() and then reads the SDK's attribute JSON. A
 * read clears the "new attributes" flag. The tests cover the default userattr[...] syntax, a
 * configured pattern, and the base64 fg_payload winning over plain query values. They also check
 * that links which cannot be decoded leave the attributes as they were.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserAttributesTest extends SdkTestCase {

    /** The game is opened through the deeplink proxy. */
    private static void open(String uri) {
        // setup() takes the activity through create, start and resume, so the proxy has handled
        // the intent before open returns.
        Robolectric.buildActivity(FlareSDKDeeplinkProxy.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
    }

    @Test
    public void deviceAndDeeplinkAttributesAreTrackedAndSentInOneBatch() throws Exception {
        // A 200 answer is queued for /register so that incubation completes before the attributes
        // are read.
        answers.put("/register", new Object[]{200, IncubationTest.CREDENTIALS});
        IFlareSDK sdk = IncubationTest.incubation(this, "g").build();
        String attributes = sdk.getTrackingUserAttributes();
        assertTrue(attributes, attributes.contains("\"client_version\":\"5.1.0\""));
        assertTrue(attributes, attributes.contains("\"device_platform\":\"Android\""));
        assertTrue(attributes, attributes.contains("\"flaresdk_version\":\"5.1.0\""));
        // The device attributes were only just read, so the flag is already cleared.
        assertFalse(sdk.hasNewTrackingUserAttributes());

        // In the default syntax the key inside the brackets becomes the attribute name:
        // campaign=summer.
        open("myapp://open?userattr[campaign]=summer");
        assertTrue(sdk.hasNewTrackingUserAttributes());
        assertTrue(sdk.getTrackingUserAttributes().contains("\"campaign\":\"summer\""));
        assertFalse(sdk.hasNewTrackingUserAttributes());

        sdk.setGameUserId("u1");
        // The upload happens in the background, so each poll calls IncubationTest.idleFor(2)
        // before it checks for a request to the attributes path.
        await(() -> {
            IncubationTest.idleFor(2);
            return !requestsTo("/g/users/p1/attributes").isEmpty();
        });
        List<Request> sent = requestsTo("/g/users/p1/attributes");
        // A single request carrying the device, deeplink and game user id attributes shows they
        // were batched rather than posted one at a time.
        assertEquals(1, sent.size());
        for (String attribute : new String[]{"\"campaign\",\"value\":\"summer\"", "\"gameUserId\",\"value\":\"u1\"",
                "\"client_version\",\"value\":\"5.1.0\""}) {
            assertTrue(sent.get(0).body, sent.get(0).body.contains("{\"attribute\":" + attribute + "}"));
        }
    }

    @Test
    public void deeplinkUsesTheConfiguredPatternAndThePayloadWins() {
        // The two groups of the pattern give the name and the value. Both groups may match empty
        // text, which is why the asserts below also cover an empty name and an empty value.
        IFlareSDK sdk = new FlareSDKBuilder(application, "{\"staging\": {\"userAttributesPattern\": \"ua_([a-z]*)=([a-z0-9]*)\"}}").build();
        String payload = Base64.getEncoder().encodeToString("ua_campaign=winter&ua_level=7".getBytes(StandardCharsets.UTF_8));

        // Traced: the query gives campaign=summer, but the payload decodes to
        // ua_campaign=winter&ua_level=7, so campaign ends up as winter. source=mail comes from the
        // query alone. ua_=x has an empty name and ua_empty= has an empty value, so both are
        // dropped. userattr[old] does not match the configured pattern and is ignored.
        open("myapp://open?ua_campaign=summer&ua_source=mail&ua_=x&ua_empty=&userattr[old]=y&fg_payload=" + payload);
        String attributes = sdk.getTrackingUserAttributes();
        assertTrue(attributes, attributes.contains("\"campaign\":\"winter\""));
        assertTrue(attributes, attributes.contains("\"level\":\"7\""));
        assertTrue(attributes, attributes.contains("\"source\":\"mail\""));
        assertFalse(attributes, attributes.contains("\"\":"));
        assertFalse(attributes, attributes.contains("empty"));
        assertFalse(attributes, attributes.contains("old"));
    }

    @Test
    public void undecodableDeeplinksAndAMissingPluginLeaveTheAttributesAsTheyWere() {
        IFlareSDK sdk = FlareSDKApplication.sdk;
        // "not*base64" cannot be base64-decoded, yet level=3 from the same link is still recorded,
        // so only the payload is skipped.
        open("myapp://open?userattr[level]=3&fg_payload=not*base64");
        assertTrue(sdk.getTrackingUserAttributes().contains("\"level\":\"3\""));
        // %zz is not a valid percent escape, and the whole link is rejected: broken=1 is not
        // recorded.
        open("myapp://open?userattr[broken]=1&x=%zz");
        assertFalse(sdk.getTrackingUserAttributes().contains("broken"));

        // Without a version name UserAttributesPlugin does not load; a deeplink still opens.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).versionName = null;
        // The new SDK is thrown away. The assert below reads the earlier sdk, which must still
        // pick up later links.
        new FlareSDKBuilder(application, "{\"staging\": {}}").build();
        open("myapp://open?userattr[after]=1");
        assertTrue(sdk.getTrackingUserAttributes().contains("\"after\":\"1\""));
    }
}
