/*
 * Defers a purchase query on the billing controller, capturing both flags so the call can be
 * posted and run later.
 */
package app.printing;

import com.android.billingclient.api.BillingResult;

public final class DelayedCall implements Runnable, ConnectionCallback {
    public final PurchaseManager owner;
    public final boolean refresh;
    public final boolean notify;

    public DelayedCall(PurchaseManager owner, boolean refresh, boolean notify) {
        this.owner = owner;
        this.refresh = refresh;
        this.notify = notify;
    }

    @Override
    public void run() {
        boolean refresh = this.refresh;
        boolean notify = this.notify;
        this.owner.queryPurchases(refresh, notify);
    }

    /** Play billing setup ended: DispatchTask kind 10 runs this call only on success. */
    @Override
    public void onConnected(ApiClient listener, BillingResult result) {
        new DispatchTask(listener, result, this, 10).run();
    }

    /** The setup attempt is over, so a later check may start a new connection. */
    @Override
    public void onDisconnected() {
        owner.pending = false;
    }
}
