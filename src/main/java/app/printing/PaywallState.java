package app.printing;

/**
 * What the Premium dialog shows, read from the purchase manager each time the dialog is updated.
 */
public final class PaywallState {
    public String description = "";
    /** The Play price of the monthly plan; empty while no product has been loaded. */
    public String monthlyPrice = "";
    public LinkSet links;
    public boolean available;
    public boolean busy;
    public boolean premium;

    public static PaywallState of(PurchaseManager manager) {
        PaywallState state = new PaywallState();
        state.description = manager.statusText;
        AccessCodeState catalog = manager.productDetails;
        state.available = catalog != null && catalog.available && manager.purchase != null;
        if (catalog != null) state.links = new LinkSet(catalog.termsUrl, catalog.privacyUrl);
        state.busy = manager.isBusy();
        EntitlementInfo entitlement = OwnerUtils.loadPlanSnapshot(manager.store);
        state.premium = entitlement != null && entitlement.isPremium();
        return state;
    }

    public boolean canSubscribe() {
        return available && !busy && !premium;
    }

    public boolean isBusy() {
        return busy;
    }
}
