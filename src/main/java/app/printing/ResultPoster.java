/*
 * Moves a purchase query result onto the billing controller's main-thread handler, where a
 * PremiumRestoreTask handles it with the two flags fixed at construction.
 */
package app.printing;

import java.util.List;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;

public final class ResultPoster implements PurchasesResponseListener {
    public final PurchaseManager target;
    public final boolean enabled;
    public final boolean visible;

    public ResultPoster(PurchaseManager target, boolean enabled, boolean visible) {
        this.target = target;
        this.enabled = enabled;
        this.visible = visible;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List products) {
        this.target.mainHandler.post(new PremiumRestoreTask(this.target, result, products, this.enabled, this.visible));
    }
}
