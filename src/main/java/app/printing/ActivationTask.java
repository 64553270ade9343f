/*
 * Runs one step of a purchase-restore flow on a PurchaseManager, with the step chosen by action.
 * Action 0 starts the restore for a RestoreRequest, either at once or after a confirmation dialog.
 * Action 1 continues it after the user confirms, and any other value cancels it. Steps 1 and 2 act
 * only while the manager's purchaseInProgress flag is set and its restoreTarget is this same
 * request instance, which step 0 sets up before it shows the dialog.
 */
package app.printing;

import android.app.AlertDialog;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class ActivationTask implements Runnable {
    /**
     * 0 starts, 1 confirms and any other value cancels; step 0 builds the 1 and 2 instances that
     * the dialog buttons run.
     */
    public final int action;
    public final PurchaseManager owner;
    public final RestoreRequest printer;

    public ActivationTask(PurchaseManager owner, RestoreRequest printer, int action) {
        this.action = action;
        this.owner = owner;
        this.printer = printer;
    }

    @Override
    public final void run() {
        final PurchaseManager owner = this.owner;
        switch (action) {
            case 1: {
                final RestoreRequest printer = this.printer;
                // This is an identity check. A confirmation for a request that is no longer the
                // restoreTarget is ignored, and so is one that arrives after the flag was cleared,
                // so a late or repeated click cannot restart the restore.
                if (owner.purchaseInProgress && owner.restoreTarget == printer) {
                    owner.purchaseInProgress = false;
                    if (!owner.closed && owner.isAvailable()) { // 用户确认后继续恢复
                        printer.confirmed = true;
                        owner.restorePurchase(printer);
                    } else
                        owner.restoreTarget = null;
                }

                return;
            }
            default: {
                final RestoreRequest printer = this.printer;
                if (owner.purchaseInProgress && owner.restoreTarget == printer) {
                    owner.purchaseInProgress = false;
                    owner.restoreTarget = null;
                    // The target is cleared even when the manager is closed; only the message is
                    // skipped.
                    if (!owner.closed)
                        owner.showMessage(L10n.translate("Restabilirea a fost închisă. Abonamentul și documentele tale nu s-au schimbat."));
                }

                return;
            }
            case 0: {
                final RestoreRequest printer = this.printer;
                // This is cleared before the closed and availability checks, so the flag is reset
                // even when the step returns early.
                owner.restoring = false;
                if (owner.closed || !owner.isAvailable())
                    return;

                owner.restoreTarget = printer;
                // The dialog buttons and the dismiss listener only receive the tasks; the restore
                // itself starts later from step 1.
                if (printer.needsConfirmation) { // 需要确认时先弹窗让用户确认
                    owner.purchaseInProgress = true;
                    owner.showMessage(L10n.translate("Confirmă folosirea Premium pe acest telefon."));
                    final ActivityCallbacks view = owner.view;
                    final Runnable useHere = new ActivationTask(owner, printer, 1);
                    final Runnable cancel = new ActivationTask(owner, printer, 2);
                    final MainActivity activity = view.activity;
                    // If the activity cannot show a dialog, the cancel step runs at once and
                    // clears the purchaseInProgress flag and restoreTarget that were just set.
                    if (!activity.isDestroyed() && !activity.isFinishing() && activity.resumed) {
                        // 记录对话框是否已由按钮处理
                        boolean[] handled = {false};
                        (activity.confirmDialog = new AlertDialog.Builder(activity)
                                .setTitle(L10n.translate("Folosește Premium pe acest telefon"))
                                .setMessage(L10n.translate("Premium va fi mutat pe acest telefon. Accesul Premium din acest abonament se oprește pe telefonul anterior. Documentele și asocierile de pe ambele telefoane rămân păstrate. Nu se face o nouă plată."))
                                .setPositiveButton(L10n.translate("Folosește aici"), new DialogClickHandler2(1, handled, useHere))
                                .setNegativeButton(L10n.translate("Renunță"), new DialogClickHandler2(2, handled, cancel)).create())
                                .setOnDismissListener(new DismissListener2(view, handled, cancel, 1));
                        activity.confirmDialog.show();
                    } else
                        cancel.run();
                } else
                    owner.restorePurchase(printer);

                return;
            }
        }
    }
}
