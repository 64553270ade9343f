/*
 * Moves a purchase query result onto the billing controller's main-thread handler, where a
 * PremiumRestoreTask handles it with the two flags fixed at construction.
 */
package app.printing;

import java.util.List;

import purchases.PurchaseQueryResult;

public final class ResultPoster {
    public final BillingController target;
    public final boolean enabled;
    public final boolean visible;

    public ResultPoster(BillingController target, boolean enabled, boolean visible) {
        this.target = target;
        this.enabled = enabled;
        this.visible = visible;
    }

    public void postResult(PurchaseQueryResult result, List products) {
        this.target.mainHandler.post(new PremiumRestoreTask(this.target, result, products, this.enabled, this.visible));
    }
}
