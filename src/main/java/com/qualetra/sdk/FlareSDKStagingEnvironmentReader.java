package com.qualetra.sdk;

import android.content.Context;

/**
 * The SDK runs against staging unless the manifest meta-data FlareSDKLiveEnvironment is true.
 */
public class FlareSDKStagingEnvironmentReader {
    private static final String KEY_META_DATA_LIVE_ENVIRONMENT = "FlareSDKLiveEnvironment";

    public static boolean isStagingEnvironment(Context context) {
        return !FlareSDKMetaDataParser.getBoolean(context, KEY_META_DATA_LIVE_ENVIRONMENT, false);
    }
}
