/*
 * Application variant that installs MultiDex as soon as the base context is attached, which
 * happens before onCreate.
 */
package com.qualetra.sdk;

import android.content.Context;
import android.support.multidex.MultiDex;

public class FlareSDKMultiDexApplication extends FlareSDKApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
