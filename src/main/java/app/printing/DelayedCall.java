/*
 * Defers a purchase query on the billing controller, capturing both flags so the call can be
 * posted and run later.
 */
package app.printing;

public final class DelayedCall implements Runnable {
    public final BillingController owner;
    public final boolean refresh;
    public final boolean notify;

    public DelayedCall(BillingController owner, boolean refresh, boolean notify) {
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
}
