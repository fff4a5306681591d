package com.qualetra.sdk.generated;

public final class FlareSDKVersion {
    /**
     * Keep in step with FLARE_SDK_VERSION_CODE; 5.1.0 gives 50100.
     */
    public static final String FLARE_SDK_VERSION_NAME = "5.1.0";
    // versionName = "major.minor.patch"
    public static final int FLARE_SDK_VERSION_CODE = 50100; // major*10000 + minor*100 + patch
}
