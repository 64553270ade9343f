/*
 * Applies the result of a pairing attempt to a PairingDialog on the UI thread: it ends the
 * submitting state, marks the dialog ready only for a success with no error, shows either the
 * error's message or one of two string resources, and refreshes the buttons; nothing happens once
 * the dialog can no longer be interacted with.
 */
package app.printing;

import android.widget.TextView;

public final class UiUpdateRunnable
        implements Runnable {
    public final PairingDialog target;
    public final Exception error;
    public final boolean success;

    public UiUpdateRunnable(PairingDialog target, Exception runtimeException, boolean success) {
        this.target = target;
        this.error = runtimeException;
        this.success = success;
    }

    @Override
    public final void run() {
        PairingDialog pairingDialog = this.target;
        TextView textView = pairingDialog.statusView;
        if (!pairingDialog.canInteract()) {
            return;
        }
        pairingDialog.submitting = false;
        // An error wins over success: an error with success true still leaves ready false and
        // shows the error text.
        pairingDialog.ready = this.error == null && this.success;
        if (this.error != null) {
            textView.setText(AccessCodeState.errorMessage(this.error));
        } else {
            textView.setText(this.success ? 2_131_558_408 : 2_131_558_410);
        }
        pairingDialog.updateButtons();
    }
}
