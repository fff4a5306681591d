/*
 * Reads typed values from the meta-data entries in the app's own manifest. Each type has a pair of
 * methods: one throws NameNotFoundException when the metadata bundle or the key is missing, and
 * one wraps it and returns the caller's default on any exception.
 */
package com.qualetra.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class FlareSDKMetaDataParser {

    /**
     * A package with no metadata at all also yields NameNotFoundException, so callers handle one
     * failure type for both cases.
     */
    private static Bundle getMetaData(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        if (ai == null || ai.metaData == null) {
            throw new PackageManager.NameNotFoundException();
        }

        return ai.metaData;
    }

    public static boolean getBoolean(Context context, String key) throws PackageManager.NameNotFoundException {
        Bundle metaData = getMetaData(context);

        if (metaData.containsKey(key)) {
            // Bundle.getBoolean returns false instead of throwing when the key holds another type,
            // e.g. the string "true".
            return metaData.getBoolean(key);
        } else {
            throw new PackageManager.NameNotFoundException();
        }
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        boolean value;
        try {
            value = getBoolean(context, key);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    public static int getInteger(Context context, String key) throws PackageManager.NameNotFoundException {
        Bundle metaData = getMetaData(context);

        if (metaData.containsKey(key)) {
            // A key holding a non-integer value gives 0 here rather than an exception.
            return metaData.getInt(key);
        } else {
            throw new PackageManager.NameNotFoundException();
        }
    }

    public static int getInteger(Context context, String key, int defaultValue) {
        int value;
        try {
            value = getInteger(context, key);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    public static String getString(Context context, String key) throws PackageManager.NameNotFoundException {
        Bundle metaData = getMetaData(context);

        if (metaData.containsKey(key)) {
            // A key holding a non-string value, e.g. a number in the manifest, gives null here,
            // and the defaulting overload then returns that null, not its default.
            return metaData.getString(key);
        } else {
            throw new PackageManager.NameNotFoundException();
        }
    }

    public static String getString(Context context, String key, String defaultValue) {
        String value;
        try {
            value = getString(context, key);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

}
