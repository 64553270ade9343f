package app.printing;

import android.content.DialogInterface;

import ro.solvador.print.MainActivity;

/** Dismiss listener: kind 0 for the access-code PairingDialog, kind 1 for MainActivity's premium dialog, kind 2 for the printer picker. */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                // However the dialog closes, its worker stops and the typed code is dropped.
                ((PairingDialog) target).cancel();
                return;
            case 2:
                // The printer picker: a dismissal that chose no printer cancels the share.
                ((PrinterPickerDialog) target).cancel();
                return;
            default:
                // updatePremiumUi stops touching the closed dialog's views.
                ((MainActivity) target).alertDialog = null;
                return;
        }
    }
}
