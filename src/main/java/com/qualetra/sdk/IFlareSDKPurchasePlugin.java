/*
 * Implemented by plugins that record purchases with price, currency and quantity.
 */
package com.qualetra.sdk;

public interface IFlareSDKPurchasePlugin {
    void trackPurchase(double price, String currency, String productId, int quantity);
}
