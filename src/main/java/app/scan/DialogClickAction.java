/*
 * Click listener that picks its action by mode: 0 finishes a ScanController's activity, 1 finishes
 * a PrintStudioActivity, and any other value cancels a PrinterPickerDialog picker. The clicked
 * button index is ignored.
 */
package app.scan;

import app.printing.PrinterPickerDialog;

import android.content.DialogInterface;

import ro.solvador.print.PrintStudioActivity;

public final class DialogClickAction implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public DialogClickAction(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The target's type must match mode, or the cast throws ClassCastException.
        switch (this.mode) {
            case 0:
                ((ScanController) this.target).activity.finish();
                return;
            case 1:
                ((PrintStudioActivity) this.target).finish();
                return;
            default:
                ((PrinterPickerDialog) this.target).cancelPicker();
                return;
        }
    }
}
