package com.qualetra.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * A plugin's cache: values are kept as JSON in a private preferences file named after the plugin,
 * so they last across launches.
 */
public class FlareSDKCacheStorage {
    private final SharedPreferences preferences;
    private final Gson gson = new GsonBuilder().create();

    public FlareSDKCacheStorage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public Object getCacheObjectForKey(String key, Type type) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.fromJson(json, type);
    }

    public void setCacheObjectForKey(String key, Object value) {
        preferences.edit().putString(key, gson.toJson(value)).apply();
    }
}
