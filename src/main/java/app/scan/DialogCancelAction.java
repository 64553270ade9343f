/*
 * Cancel listener that picks its action by mode: mode 0 finishes the activity held by a
 * ScanController target, and any other mode calls cancelPicker on a PrinterPickerDialog target.
 */
package app.scan;

import app.printing.PrinterPickerDialog;

import android.content.DialogInterface;

public final class DialogCancelAction implements DialogInterface.OnCancelListener {
    public final int mode;
    /**
     * onCancel casts this to the type that mode implies, so a mismatched pair throws
     * ClassCastException.
     */
    public final Object target;

    public DialogCancelAction(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                ((ScanController) this.target).activity.finish();
                return;
            default:
                ((PrinterPickerDialog) this.target).cancelPicker();
                return;
        }
    }
}
