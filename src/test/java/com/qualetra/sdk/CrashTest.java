package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.lang.reflect.Field;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CrashTest extends SdkTestCase {

    private static final String APP_ID = "fedcba9876543210fedcba9876543210";

    /** HockeyApp's own state: it has no getters for it. */
    private static Object hockeyState(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void crashReportsCarryTheAppIdAndThePlatformUserOfTheLastLaunch() throws Exception {
        String config = "{\"staging\": {\"CrashPlugin\": {\"appId\": \"" + APP_ID + "\"}}}";
        new FlareSDKBuilder(application, config).build().setPlatformUser("player-7", "token");
        // The next launch reads the user id from the plugin's cache.
        new FlareSDKBuilder(application, config).build();

        // Each resume registers the crash manager; the last registration wins.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(APP_ID, hockeyState(CrashManager.class, null, "identifier"));
        CrashManagerListener listener = (CrashManagerListener) hockeyState(ExceptionHandler.class,
                Thread.getDefaultUncaughtExceptionHandler(), "mCrashManagerListener");
        assertEquals("player-7", listener.getUserID());
    }
}
