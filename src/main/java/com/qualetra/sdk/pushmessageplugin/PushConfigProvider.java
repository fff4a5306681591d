package com.qualetra.sdk.pushmessageplugin;

import android.app.Application;
import android.content.pm.PackageManager;

import com.qualetra.sdk.FlareSDKConfig;
import com.qualetra.sdk.FlareSDKConfigReader;
import com.qualetra.sdk.FlareSDKMetaDataParser;
import com.qualetra.sdk.util.Logger;

import java.util.Map;

public class PushConfigProvider {

	/**
	 * Reads the push message plugin config from the SDK config
	 */
	private static Map<String, Object> getPluginConfig(Application application, boolean isTestEnvironment){
		String jsonConfig = FlareSDKConfigReader.readConfig(application);
		if(jsonConfig == null){
			return null;
		}

		FlareSDKConfig sdkConfig = new FlareSDKConfig(application, jsonConfig, isTestEnvironment);

		return sdkConfig.configForPlugin(PushMessagePlugin.class.getSimpleName());
	}

	/**
	 * Creates the push message config from the SDK config
	 */
	public static PushMessageConfig getPushMessageConfig(Application application) {
		PushMessageConfig config = new PushMessageConfig();
		// Stays in test mode when the metadata lookup fails. Live requires FlareSDKLiveEnvironment
		// to be true.
		boolean testEnvironment = true;
		try {
			testEnvironment =
					!FlareSDKMetaDataParser.getBoolean(application, "FlareSDKLiveEnvironment");
		} catch (PackageManager.NameNotFoundException e) {
			Logger.warn("PushMessagePlugin", "Error while getting FlareSDKLiveEnvironment from metadata", e);
		}

		Map<String, Object> pluginConfig= getPluginConfig(application, testEnvironment);
		// Null when the SDK config cannot be read, has no entry for the push plugin or the entry
		// lacks a required setting.
		if(pluginConfig == null || !config.initialize(pluginConfig, testEnvironment)){
			return null;
		}

		return config;
	}

}
