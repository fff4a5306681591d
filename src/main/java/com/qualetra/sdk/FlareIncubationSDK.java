/*
 * Incubation-mode variant of the SDK: instead of the base class warnings, game user ids go to
 * every loaded platform user id provider plugin and receipts to every receipt validation plugin,
 * while purchase tracking becomes a no-op.
 */
package com.qualetra.sdk;

import android.app.Application;

import com.qualetra.sdk.util.Logger;

public class FlareIncubationSDK extends FlareSDK implements IFlareSDK {

	private static final String LOG_TAG = "FlareIncubationSDK";

	FlareIncubationSDK(Application application, String jsonConfig) {
		super(application, jsonConfig);
	}

	public void setGameUserId(String gameUserId) {
		Logger.info(LOG_TAG, "setGameUserId: " + gameUserId);
		// Plugins are visited in load order; when none implements the interface, the id is only
		// logged.
		for (FlareSDKPlugin plugin : availablePlugins) {
			if (plugin instanceof IFlareSDKPlatformUserIdProviderPlugin) {
				((IFlareSDKPlatformUserIdProviderPlugin) plugin).setGameUserId(gameUserId);
			}
		}
	}

	@Override
	public void validateReceipt(String isoCurrencyCode, String receipt, String signature) {
		Logger.info(LOG_TAG, "validateReceipt: " + isoCurrencyCode + " " + receipt + " " + signature);
		for (FlareSDKPlugin plugin : availablePlugins) {
			if (plugin instanceof IFlareSDKReceiptValidationPlugin) {
				((IFlareSDKReceiptValidationPlugin) plugin).validateReceipt(isoCurrencyCode, receipt, signature);
			}
		}
	}

	@Override
	public void trackPurchase(double price, String currency, String productId, int quantity) {
		// Purchase tracking is disabled in incubation mode
	}

}
