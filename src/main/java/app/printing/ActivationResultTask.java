package app.printing;

import ro.solvador.print.L10n;

/**
 * Applies, on the main thread, the plan that the server returned for a verified purchase (kind 2,
 * operation = purchase token) or a confirmed restore (kind 3, operation = RestoreRequest).
 * released tells whether the quota holds could be released for a premium plan.
 */
public final class ActivationResultTask implements Runnable {
    public final PurchaseManager owner;
    public final Object operation;
    public final EntitlementInfo entitlement;
    public final boolean released;
    public final int kind;

    public ActivationResultTask(PurchaseManager owner, Object operation, EntitlementInfo entitlement, boolean released,
            int kind) {
        this.owner = owner;
        this.operation = operation;
        this.entitlement = entitlement;
        this.released = released;
        this.kind = kind;
    }

    @Override
    public void run() {
        PurchaseManager manager = owner;
        // The busy state is released even after close, so a later check is not blocked.
        if (kind == 2) {
            manager.pendingTokens.remove(operation);
        } else {
            manager.restoring = false;
            if (manager.restoreTarget == operation) {
                manager.restoreTarget = null;
            }
        }
        if (manager.closed) {
            return;
        }
        manager.view.onJobStateChanged(entitlement);
        if (!entitlement.isPremium()) {
            manager.setStatus(L10n.translate("Google Play nu a confirmat un abonament activ. Planul rămâne Free."));
        } else if (released) {
            manager.setStatus(L10n.translate("Premium este activ pe acest telefon."));
        } else {
            manager.setStatus(L10n.translate("Premium este activ. Documentele oprite de limită se reiau la următoarea sincronizare."));
        }
        manager.view.refreshUi();
    }
}
