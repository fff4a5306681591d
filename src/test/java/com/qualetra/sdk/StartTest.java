/*
 * Checks how the SDK picks its configuration at start. Without meta-data the application reads the
 * asset config and uses its staging section. The "FlareSDKLiveEnvironment" meta-data switches a
 * builder to the live section. The multidex application variant also builds the SDK. The results
 * are read back from the plugin objects, from the logger's level, and from log lines captured by
 * ShadowLog.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualetra.sdk.pushmessageplugin.PushMessagePlugin;
import com.qualetra.sdk.social.SocialSystem;
import com.qualetra.sdk.uninitializedplugins.KtPlayPluginUninitialized;
import com.qualetra.sdk.util.ILogConfig;
import com.qualetra.sdk.util.LogLevel;
import com.qualetra.sdk.util.Logger;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends SdkTestCase {

    /**
     * True only for an exact match of the whole message under exactly that tag; false when the tag
     * logged nothing.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void applicationReadsTheAssetConfigOfItsEnvironment() {
        assertTrue(FlareSDKApplication.sdk instanceof FlareSDK);
        // No live meta-data is set, so the staging section is chosen.
        assertTrue(logged("FlareSDK", "FlareSDK 5.1.0 initializing for environment: staging"));
        for (String plugin : new String[]{"SocialSystem", "UserAttributesPlugin", "CrashPlugin", "PushMessagePlugin",
                "ProfanityFilterPlugin", "FacebookPlugin", "AppsFlyerPlugin", "KtPlayPlugin"}) {
            // The plugin name is the failure message, so a missing plugin is named.
            assertTrue(plugin, logged("FlareSDKInit", "Plugin loaded: " + plugin));
        }
        assertTrue(FlareSDKApplication.sdk.getPlugins().getSocialPlugin() instanceof SocialSystem);
        assertTrue(FlareSDKApplication.sdk.getPlugins().getPushMessagePlugin() instanceof PushMessagePlugin);
        // staging's "info"
        assertEquals(LogLevel.INFO, Logger.getLogConfig().getLogLevel(ILogConfig.BuildConfigLevel.RELEASE, "any"));
    }

    @Test
    public void liveMetaDataSelectsTheLiveSection() {
        // Replaces all manifest meta-data, so the live flag is the only key present.
        setMetaData("FlareSDKLiveEnvironment", true);
        // Only the live section is used: its "Error" level applies and staging's "debug" is
        // ignored.
        IFlareSDK sdk = new FlareSDKBuilder(application,
                "{\"live\": {\"logLevel\": \"Error\", \"PushMessagePlugin\": {\"gameId\": \"g\", \"baseUrl\": \"" + serverUrl + "\"}},"
                        + " \"staging\": {\"logLevel\": \"debug\"}}").build();

        assertTrue(sdk.getPlugins().getPushMessagePlugin() instanceof PushMessagePlugin);
        // "Error" maps to ERROR just as "info" maps to INFO above, and it applies even to a DEBUG
        // build level.
        assertEquals(LogLevel.ERROR, Logger.getLogConfig().getLogLevel(ILogConfig.BuildConfigLevel.DEBUG, "any"));
        // Not in the live section, so not loaded; and at ERROR nothing more is logged.
        assertTrue(sdk.getPlugins().getKtPlayPlugin() instanceof KtPlayPluginUninitialized);
        assertFalse(logged("FlareSDK", "FlareSDK 5.1.0 initializing for environment: live"));
    }

    @Test
    @Config(application = FlareSDKMultiDexApplication.class)
    public void multiDexApplicationStartsTheSdkToo() {
        // The @Config above swaps the booted application class.
        assertTrue(application instanceof FlareSDKMultiDexApplication);
        assertTrue(FlareSDKApplication.sdk.getPlugins().getSocialPlugin() instanceof SocialSystem);
    }
}
