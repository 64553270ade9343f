/*
 * Handles the result of a purchase query, updating shared state in PurchaseManager and its status
 * text. A failed response stops after showing its message. Otherwise each premium purchase is
 * processed directly or, in restore mode, counted, and a single active one resumes or starts a
 * restore by its token. When no premium purchase is seen, the message depends on whether product
 * details were available, and a successful run ends by refreshing the view.
 */
package app.printing;

import java.util.List;

import org.json.JSONObject;

import ro.solvador.print.L10n;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public final class PremiumRestoreTask implements Runnable {
    public final PurchaseManager owner;
    public final BillingResult result;
    public final List purchases;
    public final boolean restoring;
    public final boolean showChoices;

    public PremiumRestoreTask(PurchaseManager owner, BillingResult result, List purchases,
                       boolean restoring, boolean showChoices) {
        this.owner = owner;
        this.result = result;
        this.purchases = purchases;
        this.restoring = restoring;
        this.showChoices = showChoices;
    }

    @Override
    public void run() {
        PurchaseManager manager = owner;
        // One pending connection attempt is consumed, without going below zero.
        manager.connectionAttempts = Math.max(0, manager.connectionAttempts - 1);
        if (manager.closed || !manager.isConnected()) {
            return;
        }
        // 0 is the billing library's OK code, and any other code marks the purchase as unchecked.
        if (result.getResponseCode() != 0) {
            manager.purchaseChecked = false;
            manager.showStatus(PurchaseManager.responseMessage(result.getResponseCode()));
            return;
        }

        manager.purchaseChecked = true;
        // Reset here and set again for each purchase whose products include the premium id, so it
        // ends true only if one was seen.
        manager.verifySubscription = false;
        Purchase restored = null;
        int activeRestoredCount = 0;

        for (Object rawPurchase : purchases) {
            Purchase purchase = (Purchase) rawPurchase;
            if (!purchase.getProducts().contains("qri_premium")) {
                continue;
            }

            manager.verifySubscription = true;
            if (restoring) {
                // In the billing library state 1 is purchased and 2 is pending, and only purchased
                // ones count toward a restore.
                if (purchase.getPurchaseState() == 1) {
                    activeRestoredCount++;
                    restored = purchase;
                } else if (purchase.getPurchaseState() == 2) {
                    manager.showStatus(ErrorMessages.forCode("billing_pending"));
                }
            } else {
                manager.processPurchase(purchase);
            }
        }

        // restored is non-null here because the count reaches 1 only where it is assigned.
        if (restoring && activeRestoredCount == 1) {
            // An empty token skips the restore.
            String token = restored.getPurchaseToken();
            if (!manager.closed && manager.isConnected() && !token.isEmpty()) {
                RestoreRequest pending = manager.restoreTarget;
                // An active pending request with the same token is resumed instead of starting a
                // second verification.
                if (pending != null && pending.active && ((String) pending.token).equals(token)) {
                    manager.restorePurchase(manager.restoreTarget);
                } else {
                    manager.restoreTarget = null;
                    manager.restoring = true;
                    DirectShareClient verifier = PurchaseManager.parseRequest(manager.subscription);
                    manager.showStatus(L10n.translate("Se verifică achiziția pentru restabilire…"));
                    // The token is verified on the shared executor rather than on the calling
                    // thread.
                    PurchaseManager.EXECUTOR.execute(new DispatchTask(
                            manager, verifier, token, 9));
                }
            }
        } else if (restoring && activeRestoredCount > 1) {
            // Several active premium purchases drop any pending restore and show only a warning.
            manager.restoreTarget = null;
            manager.showStatus(L10n.translate("Google Play a returnat mai multe achiziții pentru Premium. Verifică abonamentele în Google Play sau contactează support@mail.example; nu cumpăra din nou."));
        }

        if (restoring && !manager.verifySubscription) {
            manager.restoreTarget = null;
        }

        if (!manager.verifySubscription) {
            AccessCodeState stateWhenQueried = manager.productDetails;
            // Without available product details, the billing-unavailable message replaces both
            // localized texts, and showChoices picks between those texts.
            boolean available = stateWhenQueried != null && stateWhenQueried.available;
            String message = available
                    ? L10n.translate(showChoices
                    ? "Nu există un abonament activ pentru acest cont Google Play. Poți alege Premium mai jos."
                    : "Premium: imprimare fără limită lunară pe acest telefon.")
                    : ErrorMessages.forCode("billing_unavailable");
            manager.showStatus(message);
        }

        manager.view.refresh();
    }
}
