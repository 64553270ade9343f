package app.printing;

import android.app.AlertDialog;
import android.view.View;

import ro.solvador.print.MainActivity;

/**
 * A card of the "Add printer" dialog: closes the dialog, then kind 2 starts the direct (LAN) route
 * and kind 3 the computer (QR pairing) route, each after onboarding, as on the welcome screen.
 */
public final class DialogChoiceAction implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final int kind;

    public DialogChoiceAction(MainActivity activity, AlertDialog dialog, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        new MainActivityTask(activity, kind == 2 ? 0 : 1).run();
    }
}
