/*
 * Application subclass that, on create, runs the user agreement check and then builds the
 * process-wide SDK into the static sdk field.
 */
package com.qualetra.sdk;

import android.app.Application;
import android.util.Log;

import com.qualetra.sdk.useragreement.UserAgreement;

public class FlareSDKApplication extends Application {

	private static final String LOG_TAG = "FlareSDKApplication";

	public static IFlareSDK sdk = null;

	private static void buildSDK(Application application, String jsonConfig) {
		FlareSDKBuilder sdkBuilder = new FlareSDKBuilder(application, jsonConfig);
		sdk = sdkBuilder.build();
	}

	public static void initializeFlareSdk(Application application) {
		// Only the first call builds. A null config is logged but still passed on, so the builder
		// returns an uninitialized SDK and sdk stops being null.
		if (sdk == null) {
			String jsonConfig = FlareSDKConfigReader.readConfig(application);
			if (jsonConfig == null) {
				Log.e(LOG_TAG, "Couldn't load configuration, FlareSDK cannot be initialized.");
			}

			buildSDK(application, jsonConfig);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		UserAgreement.checkUserAgreement(this);
		initializeFlareSdk(this);
	}
}
