/*
 * Stand-in for the KTPlay SDK (com.ktplay.open), which no registry serves here. KTPlay is a
 * sign-in service: this plain stand-in only records that it was started and with which app key.
 */
package com.ktplay.open;

import android.app.Activity;

public class KTPlay {
    static String appKey;

    public static void startWithAppKey(Activity activity, String appKey, String appSecret) {
        KTPlay.appKey = appKey;
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
