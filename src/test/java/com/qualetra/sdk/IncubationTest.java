package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class IncubationTest extends SdkTestCase {

    static final String CREDENTIALS = "{\"sessionId\":\"s1\",\"user\":{\"platformUserId\":\"p1\",\"password\":\"pw\"}}";

    /** Builds the SDK in incubation mode with the gateway at the test server. */
    static FlareSDKBuilder incubation(SdkTestCase test, String gameId) {
        test.setMetaData("FlareSDKIncubationMode", true);
        return new FlareSDKBuilder(test.application, "{\"staging\": {\"logLevel\": \"info\", \"IncubationPlugin\": {\"gameId\": \""
                + gameId + "\", \"incubationGatewayUrl\": \"" + test.serverUrl
                + "\", \"retryAuthenticationDelaySeconds\": 5, \"userAttributeUpdateDelaySeconds\": 2}}}");
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    // Instrumented, the plugin's System.currentTimeMillis follows the clock that idleFor advances.
    @Config(instrumentedPackages = "com.qualetra.sdk.incubationplugin")
    public void registersThenLogsInWithTheCachedCredentials() throws Exception {
        answers.put("/register", new Object[]{200, CREDENTIALS});
        answers.put("/login", new Object[]{200, CREDENTIALS});
        IFlareSDK sdk = incubation(this, "g").build();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        sdk.getDebugInformation().platformUserId = null;

        sdk.setGameUserId("u1");
        assertTrue(awaitRequests("/g/register").get(0).body.contains("\"appVersion\":\"5.1.0\""));
        await(() -> "p1".equals(sdk.getDebugInformation().platformUserId));

        // The next start with the same game user id logs in.
        incubation(this, "g").setGameUserId("u1").build();
        assertTrue(awaitRequests("/g/login").get(0).body.contains("\"platformUserId\":\"p1\",\"password\":\"pw\""));

        // A pause of more than a minute ends the session: the game logs in again.
        game.pause();
        idleFor(61);
        game.resume();
        await(() -> requestsTo("/g/login").size() > 1);
        assertEquals(2, requestsTo("/g/login").size());
    }

    @Test
    public void receiptsWaitForTheLogin() throws Exception {
        answers.put("/register", new Object[]{200, CREDENTIALS});
        incubation(this, "g").build().validateReceipt("EUR", "receipt-1", "sig-1");
        // The receipt is kept in the plugin's cache, so the next start sends it.
        incubation(this, "g").setGameUserId("u1").build();

        String body = awaitRequests("/g/receipts/validate").get(0).body;
        assertTrue(body, body.contains("\"platformUserId\":\"p1\",\"gameUserId\":\"u1\",\"isoCurrencyCode\":\"EUR\","
                + "\"receipt\":\"receipt-1\",\"signature\":\"sig-1\""));
        assertTrue(requests.get(0).path.endsWith("/g/register"));
    }

    @Test
    public void clientErrorsAreNotRetriedServerErrorsAndFailuresAre() throws Exception {
        answers.put("/rejected/register", new Object[]{400, null});
        answers.put("/down/register", new Object[]{503, null});
        answers.put("/broken/register", new Object[]{200, "not json"});
        IFlareSDK rejected = incubation(this, "rejected").build();
        rejected.trackEvent("level_up");
        rejected.setGameUserId("u1");
        incubation(this, "down").setGameUserId("u2").build();
        incubation(this, "broken").setGameUserId("u3").build();

        await(() -> {
            idleFor(5);
            return requestsTo("/down/register").size() > 1 && requestsTo("/broken/register").size() > 1;
        });
        // Requests go out one at a time in order, so a retry of the first would have come by now.
        assertEquals(1, requestsTo("/rejected/register").size());
        // No session yet: the event was dropped.
        assertTrue(requestsTo("/events").isEmpty());
    }
}
