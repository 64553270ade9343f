/*
 * Handles the buttons of one alert dialog by action code. Codes 0 and 1 store ad consent as
 * granted or refused, close the dialog and redraw the main screen. Code 2 and any other code close
 * the dialog, then queue a MainActivityTask (3 for local printers, 13 for the QR scan) to run once
 * onboarding is done.
 */
package app.printing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import ro.solvador.print.MainActivity;

public final class DialogClickListener2 implements View.OnClickListener {
    public final int action;
    public final MainActivity owner;
    public final AlertDialog reminderDelayDialog;

    public DialogClickListener2(MainActivity mainActivity, AlertDialog alertDialog, int action) {
        this.action = action;
        this.owner = mainActivity;
        this.reminderDelayDialog = alertDialog;
    }

    @Override
    public final void onClick(View v) {
        int ic = this.action;
        Dialog dialog = this.reminderDelayDialog;
        MainActivity mainActivity = this.owner;
        switch (ic) {
            // Consent is saved before the redraw, so renderScreen already sees the new choice.
            case 0 :
                AdsConsent.setConsent(mainActivity, true);
                dialog.dismiss();
                mainActivity.renderScreen();
                return;
            case 1 :
                AdsConsent.setConsent(mainActivity, false);
                dialog.dismiss();
                mainActivity.renderScreen();
                return;
            case 2 :
                dialog.dismiss();
                mainActivity.runAfterOnboarding(new MainActivityTask(mainActivity, 3));
                return;
            default :
                dialog.dismiss();
                mainActivity.runAfterOnboarding(new MainActivityTask(mainActivity, 13));
                return;
        }
    }
}
