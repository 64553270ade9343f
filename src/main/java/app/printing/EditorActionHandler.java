/*
 * Handles keyboard actions for two text fields: kind 0 submits a PairingDialog on Done, and any
 * other kind submits a QrCaptureActivity's manual code on Go.
 */
package app.printing;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import ro.solvador.print.QrCaptureActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int kind;
    public final Object target;

    public EditorActionHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (kind) {
            case 0: {
                // target must match kind, or this cast throws ClassCastException.
                PairingDialog outer = (PairingDialog) target;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    outer.submit();
                    // Returning true consumes the action; returning false lets the editor apply
                    // its default behaviour to other actions.
                    return true;
                }
                return false;
            }
            default: {
                QrCaptureActivity outer = (QrCaptureActivity) target;
                int routing = QrCaptureActivity.defaultOrientation;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    outer.submitManualCode();
                    return true;
                }
                return false;
            }
        }
    }
}
