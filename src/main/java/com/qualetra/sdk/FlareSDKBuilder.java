/*
 * Chooses the SDK implementation: an uninitialized SDK when no config JSON was given, otherwise
 * the incubation or regular SDK, depending on a boolean manifest meta-data flag that defaults to
 * false. Values stored through the setters beforehand are applied to the new SDK right after it is
 * constructed.
 */
package com.qualetra.sdk;

import android.app.Application;

/**
 * Builds the proper SDK, hiding the differences between the implementations.
 *
 */
public class FlareSDKBuilder {
	private static final String KEY_META_DATA_INCUBATION_MODE = "FlareSDKIncubationMode";
	private Application application;
	private String gameUserId;
	private String jsonConfig;
	private String platformUserId;
	private String password;

	public FlareSDKBuilder(Application application, String jsonConfig) {
		this.application = application;
		this.jsonConfig = jsonConfig;
	}

	public IFlareSDK build() {
		IFlareSDK sdk;

		if (jsonConfig == null) {
			sdk = new FlareUninitializedSDK();
		} else {

			if (FlareSDKMetaDataParser.getBoolean(application, KEY_META_DATA_INCUBATION_MODE, false)) {
				sdk = new FlareIncubationSDK(application, jsonConfig);
			} else {
				sdk = new FlareSDK(application, jsonConfig);
			}

			// The platform user is applied only when both the id and the password are set; neither
			// stored value is applied to the uninitialized SDK.
			if (platformUserId != null && password != null) {
				sdk.setPlatformUser(platformUserId, password);
			}
			if (gameUserId != null) {
				sdk.setGameUserId(gameUserId);
			}
		}

		return sdk;
	}

	public FlareSDKBuilder setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
		return this;
	}

	public FlareSDKBuilder setPlatformUser(String platformUserId, String password) {
		this.platformUserId = platformUserId;
		this.password = password;
		return this;
	}

}
