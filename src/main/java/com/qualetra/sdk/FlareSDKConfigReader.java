package com.qualetra.sdk;

import android.content.Context;

import com.qualetra.sdk.json.JSONReader;
import com.qualetra.sdk.util.Logger;

import java.io.IOException;

/**
 * Reads the game's assets/flaresdk.json.
 */
public class FlareSDKConfigReader {
    private static final String LOG_TAG = "FlareSDKConfigReader";
    private static final String CONFIG_FILE_NAME = "flaresdk.json";

    /**
     * Returns the text of the config file, or null when it can't be opened.
     */
    public static String readConfig(Context context) {
        try {
            return new JSONReader(context.getAssets().open(CONFIG_FILE_NAME)).getJsonString();
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Couldn't open " + CONFIG_FILE_NAME, e);
            return null;
        }
    }
}
