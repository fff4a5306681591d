/*
 * Immutable value that holds a purchase receipt, its signature and its ISO currency code. equals
 * and hashCode compare all three fields and treat two null fields as equal. So two receipts built
 * from the same strings match each other, for example as set members or map keys.
 */
package com.qualetra.sdk.incubationplugin;

public class CachedReceipt {

    private final String isoCurrencyCode;
    private final String receipt;
    private final String signature;

    public CachedReceipt(String isoCurrencyCode, String receipt, String signature) {
        this.isoCurrencyCode = isoCurrencyCode;
        this.receipt = receipt;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        CachedReceipt that = (CachedReceipt) object;

        if (isoCurrencyCode != null ? !isoCurrencyCode.equals(that.isoCurrencyCode)
                : that.isoCurrencyCode != null) {
            return false;
        }
        if (receipt != null ? !receipt.equals(that.receipt) : that.receipt != null) {
            return false;
        }
        return signature != null ? signature.equals(that.signature) : that.signature == null;
    }

    public String getIsoCurrencyCode() {
        return isoCurrencyCode;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination, with 0 for a null field. A receipt whose three
        // fields are all null hashes to 0, which stays consistent with equals.
        int result = isoCurrencyCode != null ? isoCurrencyCode.hashCode() : 0;
        result = 31 * result + (receipt != null ? receipt.hashCode() : 0);
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        return result;
    }

}
