/*
 * Reads configuration values from the app's string resources, looked up by name at runtime.
 * Booleans and integers are parsed from the string; each type has a variant that throws
 * NameNotFoundException and a variant that returns the caller's default on any exception.
 */
package com.qualetra.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class FlareSDKResourceDataParser {
    public static boolean getBoolean(Context context, String key) throws PackageManager.NameNotFoundException {
        // An empty string resource counts as missing, since it and an absent one both come back as
        // "" here.
        String value = getString(context, key, "");
        if (value.isEmpty()) {
            throw new PackageManager.NameNotFoundException();
        }

        // Only "true" in any letter case gives true; "yes" or "1" give false rather than an error.
        return Boolean.parseBoolean(value);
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
        String value = getString(context, key, "");
        if (value.isEmpty()) {
            throw new PackageManager.NameNotFoundException();
        }

        // Text like "12a" throws NumberFormatException, which the defaulting overload turns into
        // its default.
        return Integer.parseInt(value);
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
        String value;
        // getIdentifier returns 0 when no string resource has this name; getString(0) then throws,
        // and that is mapped to NameNotFoundException.
        int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());

        try {
            value = context.getResources().getString(resId);
        } catch (Exception e) {
            throw new PackageManager.NameNotFoundException();
        }

        return value;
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
