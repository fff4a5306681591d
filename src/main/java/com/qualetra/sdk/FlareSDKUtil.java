/*
 * Static helpers for map-based configuration: regex extraction of key/value pairs into a map, a
 * hash of a map's contents that ignores iteration order, and typed lookups in a config map that
 * fall back to null or false.
 */
package com.qualetra.sdk;

import com.qualetra.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlareSDKUtil {
    private static final String LOG_TAG = "FlareSDKUtil";

    public static void addToMap(Map<String, Object> map, String stringToParse, String regex) {
        // Null or empty input returns before compiling the regex, leaving the map unchanged.
        if (stringToParse == null || stringToParse.length() == 0) {
            return;
        }

        Logger.info(LOG_TAG, "addToMap for input: " + stringToParse);
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(stringToParse);

        while (matcher.find()) {
            // A pattern with fewer than two groups adds nothing; with more, only groups 1 and 2
            // are used.
            if (matcher.groupCount() >= 2) {
                String key = matcher.group(1);
                String value = matcher.group(2);
                // Pairs with an empty key or value are skipped, so userattr[a]= adds nothing; a
                // later match for the same key overwrites the earlier value.
                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                    map.put(key, value);
                    Logger.info(LOG_TAG, "success for : " + key + "=" + value);
                }
            }
        }
    }

    public static int getHashFromMap(Map<String, Object> map) {
        ArrayList<String> keyList = new ArrayList<>(map.keySet());
        // Sorting makes the hash independent of map order: {b=2, a=1} and {a=1, b=2} both hash
        // "a1b2"; pairs are joined without separators, so {a=12} and {a1=2} hash the same.
        Collections.sort(keyList);

        StringBuilder sb = new StringBuilder();
        for (String key: keyList) {
            sb.append((key == null) ? "" : key);
            sb.append((map.get(key) == null) ? "" : map.get(key));
        }
        return sb.toString().hashCode();
    }

    public static String getOptionalStringConfig(Map<String, Object> config, String key) {
        String value = null;
        if (config != null) {
            Object objectValue = config.get(key);
            // A value of another type, e.g. Integer 5, is ignored and null is returned.
            if (objectValue != null && objectValue instanceof String) {
                value = (String)objectValue;
            }
        }
        return value;
    }

    public static boolean isOptionalConfigFlagSet(Map<String, Object> config, String key) {
        boolean setting = false;
        if (config != null) {
            Object enabledObj = config.get(key);
            // Only a real Boolean counts; the string "true" leaves the flag false.
            if (enabledObj != null && enabledObj instanceof Boolean) {
                setting = (boolean) enabledObj;
            }
        }
        return setting;
    }


}
