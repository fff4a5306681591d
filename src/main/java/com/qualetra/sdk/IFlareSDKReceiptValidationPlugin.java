/*
 * Implemented by plugins that check a purchase receipt and its signature.
 */
package com.qualetra.sdk;

public interface IFlareSDKReceiptValidationPlugin {
    void validateReceipt(String isoCurrencyCode, String receipt, String signature);
}
