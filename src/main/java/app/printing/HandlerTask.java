package app.printing;

import android.os.SystemClock;

import java.util.List;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsResult;

/**
 * Kind 4: applies Play's product-details answer for qri_premium on the main thread. It keeps the
 * product and its first subscription offer for the purchase flow (ActionClickListener 17); a
 * restore (restoring) leaves the status text to PremiumRestoreTask.
 */
public final class HandlerTask implements Runnable {
    public final int kind;
    public final PurchaseManager owner;
    public final BillingResult result;
    public final QueryProductDetailsResult details;
    public final boolean restoring;

    public HandlerTask(int kind, PurchaseManager owner, BillingResult result, QueryProductDetailsResult details,
            boolean restoring) {
        this.kind = kind;
        this.owner = owner;
        this.result = result;
        this.details = details;
        this.restoring = restoring;
    }

    @Override
    public void run() {
        PurchaseManager manager = owner;
        // Releases this answer's share of the pending query, never below zero.
        manager.connectionAttempts = Math.max(0, manager.connectionAttempts - 1);
        if (manager.closed || !manager.matchesAccount()) {
            return;
        }
        int code = result.getResponseCode();
        List<ProductDetails> products = details == null ? null : details.getProductDetailsList();
        List<ProductDetails.SubscriptionOfferDetails> offers =
                code != 0 || products == null || products.isEmpty() ? null : products.get(0).getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            manager.purchase = null;
            manager.offerToken = "";
            // Code 0 without the product or an offer reads as "not available" (code 4).
            if (!restoring) manager.setStatus(PurchaseManager.errorMessage(code == 0 ? 4 : code));
        } else {
            manager.purchase = products.get(0);
            manager.offerToken = offers.get(0).getOfferToken();
            // ActionClickListener 17 launches the purchase only within 60 s of this answer.
            manager.lastRetryTime = SystemClock.elapsedRealtime();
        }
        manager.view.refreshUi();
    }
}
