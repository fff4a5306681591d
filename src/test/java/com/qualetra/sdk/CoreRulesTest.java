/*
 * Robolectric tests of the rules beneath the SDK: event mapping templates, config section reading,
 * log level defaults and printer handling in Logger, and the fallback values of the meta-data and
 * resource parsers. Each test builds its input inline and checks worked outcomes.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.qualetra.sdk.eventmapping.FlareSDKEventMap;
import com.qualetra.sdk.eventmapping.FlareSDKMappedEvent;
import com.qualetra.sdk.eventmapping.UnmappedEventException;
import com.qualetra.sdk.util.DefaultLogConfig;
import com.qualetra.sdk.util.ILogConfig.BuildConfigLevel;
import com.qualetra.sdk.util.LogLevel;
import com.qualetra.sdk.util.LogcatPrinter;
import com.qualetra.sdk.util.Logger;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

public class CoreRulesTest extends SdkTestCase {

    /**
     * Passes only when getMappedEvent throws UnmappedEventException; a returned mapping fails the
     * test.
     */
    private static void assertUnmapped(FlareSDKEventMap map, String event) {
        try {
            map.getMappedEvent(event, null);
            fail(event + " is mapped");
        } catch (UnmappedEventException expected) {
        }
    }

    @Test
    public void eventMappingTemplates() throws Exception {
        // Level renames the event and templates its payload, Named only renames it, and AsIs maps
        // with neither. Broken's value is a string rather than an object.
        FlareSDKEventMap map = new FlareSDKEventMap(new Gson().fromJson("{"
                + "\"Level\": {\"name\": \"lvl\", \"payload\": {\"l\": \"L%level%-%gone%\", \"p\": \"$%price%\", \"pct\": \"5%\"}},"
                + "\"Named\": {\"name\": \"n\"}, \"AsIs\": {}, \"Broken\": \"text\"}", Map.class));
        Map<String, Object> payload = new HashMap<>();
        payload.put("level", 3);
        // A price containing $ and a backslash checks that substituted values are inserted
        // literally and not read as replacement syntax: "$%price%" must give "$$1\2".
        payload.put("price", "$1\\2");

        FlareSDKMappedEvent level = map.getMappedEvent("Level", payload);
        assertEquals("lvl", level.getName());
        // %level% becomes 3, %gone% has no payload entry and becomes empty, and the lone % in 5%
        // is left as is.
        assertEquals(Map.of("l", "L3-", "p", "$$1\\2", "pct", "5%"), level.getPayload());
        // With a null payload, every placeholder becomes empty.
        assertEquals(Map.of("l", "L-", "p", "$", "pct", "5%"), map.getMappedEvent("Level", null).getPayload());
        FlareSDKMappedEvent named = map.getMappedEvent("Named", payload);
        assertEquals("n", named.getName());
        // Without a payload template, the caller's own map is passed through as the same object.
        assertSame(payload, named.getPayload());
        FlareSDKMappedEvent asIs = map.getMappedEvent("AsIs", payload);
        assertEquals("AsIs", asIs.getName());
        assertSame(payload, asIs.getPayload());
        assertUnmapped(map, "Other");
        assertUnmapped(map, "Broken");
        // A null map makes every event unmapped.
        assertUnmapped(new FlareSDKEventMap(null), "Level");
    }

    @Test
    public void configParsing() {
        // live has a string logLevel and its own pattern. staging has a numeric logLevel, a plugin
        // object A and a non-object value B.
        String json = "{\"live\": {\"logLevel\": \"warn\", \"userAttributesPattern\": \"p(.)=(.)\"},"
                + " \"staging\": {\"logLevel\": 3, \"A\": {\"n\": 3, \"d\": 1.5}, \"B\": true}}";
        FlareSDKConfig live = new FlareSDKConfig(application, json, false);
        FlareSDKConfig staging = new FlareSDKConfig(application, json, true);
        String defaultPattern = "userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)";

        assertEquals("warn", live.getStringSetting("logLevel"));
        assertEquals("p(.)=(.)", live.getUserAttributesPattern());
        assertFalse(live.isPluginEnabled("A"));
        // The number 3 is not turned into text, so getStringSetting gives null.
        assertNull(staging.getStringSetting("logLevel"));
        assertEquals(defaultPattern, staging.getUserAttributesPattern());
        Map<String, Object> a = staging.configForPlugin("A");
        assertEquals(3L, a.get("n"));
        assertEquals(1.5, a.get("d"));
        assertTrue(staging.isPluginEnabled("A"));
        // B holds true rather than an object, so it does not count as an enabled plugin.
        assertFalse(staging.isPluginEnabled("B"));
        assertNull(staging.configForPlugin("Absent"));

        // A config without a staging section answers null for every value and the default pattern
        // for the attributes.
        FlareSDKConfig noSection = new FlareSDKConfig(application, "{}", true);
        assertNull(noSection.configForPlugin("A"));
        assertNull(noSection.getStringSetting("logLevel"));
        assertEquals(defaultPattern, noSection.getUserAttributesPattern());
    }

    @Test
    public void loggerLevelRules() {
        DefaultLogConfig config = new DefaultLogConfig();
        // The defaults are INFO for debug builds and WARN for release builds, except that the
        // FlareSDKInfo tag keeps INFO even in release. setLogLevel then overrides both, tag
        // included.
        assertEquals(LogLevel.INFO, config.getLogLevel(BuildConfigLevel.DEBUG, "Any"));
        assertEquals(LogLevel.WARN, config.getLogLevel(BuildConfigLevel.RELEASE, "Any"));
        assertEquals(LogLevel.INFO, config.getLogLevel(BuildConfigLevel.RELEASE, "FlareSDKInfo"));
        config.setLogLevel(LogLevel.ERROR);
        assertEquals(LogLevel.ERROR, config.getLogLevel(BuildConfigLevel.DEBUG, "FlareSDKInfo"));

        // Release build, default config: WARN and above pass, except for the FlareSDKInfo tag.
        Logger.init(false);
        // A null config behaves as the default one: in release, the info line for Rules is
        // dropped, while its warning and the FlareSDKInfo info line are printed.
        Logger.setLogConfig(null);
        Logger.info("Rules", "i");
        Logger.warn("Rules", "w");
        Logger.info("FlareSDKInfo", "i");
        // The expected output shows once and again once printed a single time and twice printed
        // two times. So adding a printer whose name is already known adds no extra copy, and
        // removing Second by name removes one.
        Logger.addPrinter(new LogcatPrinter());
        Logger.error("Rules", "once");
        LogcatPrinter second = new LogcatPrinter();
        second.setName("Second");
        Logger.addPrinter(second);
        Logger.addPrinter(second);
        Logger.error("Rules", "twice");
        Logger.removePrinter("Second");
        Logger.error("Rules", "again once");

        StringBuilder printed = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Rules")) {
            printed.append(item.msg).append(';');
        }
        assertEquals("w;once;twice;twice;again once;", printed.toString());
        assertEquals(1, ShadowLog.getLogsForTag("FlareSDKInfo").size());
    }

    @Test
    public void parsersFallBackToDefaults() {
        // Meta-data holds a boolean, an integer and a string. A key read as the wrong type gives 0
        // or null rather than the default, as the last two checks show.
        setMetaData("flag", true, "number", 5, "text", "x");
        assertTrue(FlareSDKMetaDataParser.getBoolean(application, "flag", false));
        assertFalse(FlareSDKMetaDataParser.getBoolean(application, "missing", false));
        assertEquals(5, FlareSDKMetaDataParser.getInteger(application, "number", 7));
        assertEquals(7, FlareSDKMetaDataParser.getInteger(application, "missing", 7));
        assertEquals("x", FlareSDKMetaDataParser.getString(application, "text", "d"));
        assertEquals("d", FlareSDKMetaDataParser.getString(application, "missing", "d"));
        assertEquals(0, FlareSDKMetaDataParser.getInteger(application, "text", 7));
        assertNull(FlareSDKMetaDataParser.getString(application, "number", "d"));

        // QuitDialogAccept is a string resource. It reads as false when asked for a boolean but as
        // the default 7 when asked for an integer. Missing names always give the default.
        assertTrue(FlareSDKResourceDataParser.getBoolean(application, "FlareSDKPushNotificationBannerEnabled", false));
        assertFalse(FlareSDKResourceDataParser.getBoolean(application, "QuitDialogAccept", true));
        assertTrue(FlareSDKResourceDataParser.getBoolean(application, "missing", true));
        assertEquals(7, FlareSDKResourceDataParser.getInteger(application, "QuitDialogAccept", 7));
        assertEquals(7, FlareSDKResourceDataParser.getInteger(application, "missing", 7));
        assertEquals("Quit", FlareSDKResourceDataParser.getString(application, "QuitDialogAccept", "d"));
        assertEquals("d", FlareSDKResourceDataParser.getString(application, "missing", "d"));
    }
}
