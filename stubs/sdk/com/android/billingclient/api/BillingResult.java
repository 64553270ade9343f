/*
 * Stand-in for Google Play Billing's BillingResult (com.android.billingclient:billing 8.x, not served on
 * Maven Central): only the members the app calls.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
