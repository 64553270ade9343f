/*
 * Routes the two buttons of the access-code dialog to the dialog, either submitting the code or
 * writing a help text into its status line.
 */
package app.printing;

import android.view.View;

import ro.solvador.print.L10n;

/** Buttons of the access-code dialog: kind 0 submits the code, kind 1 shows help in the dialog. */
public final class PromoButtonListener implements View.OnClickListener {
    public final PairingDialog dialog;
    public final int kind;

    public PromoButtonListener(PairingDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // Submit is passed on without a canInteract check, while the help text is written only
        // when canInteract allows it.
        if (kind == 0) {
            dialog.submit();
        } else if (dialog.canInteract()) {
            dialog.statusView.setText(L10n.translate("Codul de acces are 32 de caractere (cifre 0–9 și litere a–f). "
                    + "Copiază-l exact din mesajul primit, apoi apasă Activează. Pentru ajutor scrie la contact@print.example."));
        }
    }
}
