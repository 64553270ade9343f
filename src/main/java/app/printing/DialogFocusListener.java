/*
 * Gives the negative button focus once the dialog is shown, because getButton returns buttons only
 * after the dialog has been created.
 */
package app.printing;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogFocusListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;

    public DialogFocusListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface ignored) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
    }
}
