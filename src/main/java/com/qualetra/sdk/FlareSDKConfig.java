package com.qualetra.sdk;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The SDK config: a "live" and a "staging" section, of which the environment's one is used. A
 * section holds string settings beside one object per plugin, keyed by the plugin's simple class
 * name. Whole numbers are read as Long, decimals as Double.
 */
public class FlareSDKConfig {
    private static final String KEY_SECTION_LIVE = "live";
    private static final String KEY_SECTION_STAGING = "staging";
    private static final String KEY_USER_ATTRIBUTES_PATTERN = "userAttributesPattern";
    private static final String DEFAULT_USER_ATTRIBUTES_PATTERN = "userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)";

    private final Map<String, Object> section;

    public FlareSDKConfig(Application application, String jsonConfig, boolean isStaging) {
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        Map<String, Object> root = gson.fromJson(jsonConfig, new TypeToken<Map<String, Object>>() {
        }.getType());
        this.section = root == null ? null : (Map<String, Object>) root.get(isStaging ? KEY_SECTION_STAGING : KEY_SECTION_LIVE);
    }

    private Object get(String key) {
        return section == null ? null : section.get(key);
    }

    public String getStringSetting(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * The plugin's object, or null when the section has none.
     */
    public Map<String, Object> configForPlugin(String pluginName) {
        Object value = get(pluginName);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public boolean isPluginEnabled(String pluginName) {
        return configForPlugin(pluginName) != null;
    }

    public String getUserAttributesPattern() {
        String pattern = getStringSetting(KEY_USER_ATTRIBUTES_PATTERN);
        return pattern != null ? pattern : DEFAULT_USER_ATTRIBUTES_PATTERN;
    }
}
