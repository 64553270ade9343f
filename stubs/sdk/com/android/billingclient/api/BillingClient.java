/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing 8.x, not
 * served on Maven Central). It answers unpaid: setup ends with BILLING_UNAVAILABLE, there are no
 * purchases and no product details, and a purchase cannot be launched. Only a test can install a
 * Backend that plays the Play Store (see the tests' PaidPlayStore); no app code sets one.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class BillingClient {
    /** Answers of Play; only a test sets one. Null means unpaid. */
    public interface Backend {
        BillingResult connect();

        List<Purchase> purchases(String productType);

        List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> products);

        BillingResult launch(Activity activity, BillingFlowParams params, PurchasesUpdatedListener listener);
    }

    public static volatile Backend backend;

    public @interface ProductType {
        String SUBS = "subs";
    }

    static final int OK = 0, SERVICE_DISCONNECTED = -1, BILLING_UNAVAILABLE = 3;

    final PurchasesUpdatedListener listener;
    final Handler handler = new Handler(Looper.getMainLooper());
    volatile boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        Backend play = backend;
        BillingResult result = play == null
                ? new BillingResult(BILLING_UNAVAILABLE) : play.connect();
        ready = result.getResponseCode() == OK;
        handler.post(() -> stateListener.onBillingSetupFinished(result));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        Backend play = backend;
        BillingResult result = check(play);
        List<Purchase> purchases = result.getResponseCode() == OK ? play.purchases(params.productType) : Collections.emptyList();
        handler.post(() -> responseListener.onQueryPurchasesResponse(result, purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        Backend play = backend;
        BillingResult result = check(play);
        QueryProductDetailsResult details = new QueryProductDetailsResult(
                result.getResponseCode() == OK ? play.productDetails(params.products) : Collections.emptyList());
        handler.post(() -> responseListener.onProductDetailsResponse(result, details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Backend play = backend;
        BillingResult result = check(play);
        return result.getResponseCode() == OK ? play.launch(activity, params, listener) : result;
    }

    private BillingResult check(Backend play) {
        if (play == null) return new BillingResult(BILLING_UNAVAILABLE);
        return ready ? new BillingResult(OK) : new BillingResult(SERVICE_DISCONNECTED);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pending;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            this.pending = params;
            return this;
        }

        /**
         * Does nothing in this stub; in Play Billing this makes the client reconnect to the Play
         * service by itself after a disconnect.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (pending == null) throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            return new BillingClient(listener);
        }
    }
}
