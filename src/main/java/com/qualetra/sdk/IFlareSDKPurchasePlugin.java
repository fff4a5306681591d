package com.qualetra.sdk;

public interface IFlareSDKPurchasePlugin {
    void trackPurchase(double price, String priceString, String productId, int quantity);
}
