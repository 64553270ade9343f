package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Test-only "paid" Play Store for the billing stand-in: it connects, offers qri_premium (subs, one
 * offer) and holds the purchases that the test gives it or that a launched purchase makes. Only
 * tests install it (BillingClient.backend); without it the stand-in answers unpaid.
 */
public final class PaidPlayStore implements BillingClient.Backend {
    public final List<Purchase> owned = new ArrayList<>();
    public BillingFlowParams launched;

    public static PaidPlayStore install() {
        PaidPlayStore store = new PaidPlayStore();
        BillingClient.backend = store;
        return store;
    }

    public static void uninstall() {
        BillingClient.backend = null;
    }

    public static Purchase purchase(String token, int state) throws JSONException {
        return new Purchase("{\"productIds\":[\"qri_premium\"],\"purchaseState\":" + state
                + ",\"purchaseToken\":\"" + token + "\"}", "");
    }

    @Override
    public BillingResult connect() {
        return new BillingResult(BillingClient.OK);
    }

    @Override
    public List<Purchase> purchases(String productType) {
        return BillingClient.ProductType.SUBS.equals(productType) ? new ArrayList<>(owned) : Collections.emptyList();
    }

    @Override
    public List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            if (!"qri_premium".equals(product.productId) || !BillingClient.ProductType.SUBS.equals(product.productType)) continue;
            try {
                found.add(new ProductDetails("{\"productId\":\"qri_premium\",\"subscriptionOfferDetails\":"
                        + "[{\"offerIdToken\":\"offer-monthly\"}]}"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return found;
    }

    /** The user pays: the new purchase reaches the app's listener like Play's update does. */
    @Override
    public BillingResult launch(Activity activity, BillingFlowParams params, PurchasesUpdatedListener listener) {
        launched = params;
        try {
            Purchase bought = purchase("token-" + System.nanoTime(), 1);
            owned.add(bought);
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.onPurchasesUpdated(new BillingResult(BillingClient.OK), Collections.singletonList(bought)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new BillingResult(BillingClient.OK);
    }
}
