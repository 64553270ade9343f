/*
 * Dialog button listener whose action value picks the response: show the code dialog (0), drop the
 * pending pairing and redraw (1), open the system print settings (2) or this app's details page
 * (3), switch the UI language (4), or show help for printing from other apps (any other value).
 */
package app.printing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public DialogClickHandler(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                MainActivity a = activity;
                a.showCodeDialog();
                break;
            case 1:
                MainActivity a1 = activity;
                // Clears pending_pairing by storing null, and empties the status text before
                // renderScreen so the redraw shows no stale message.
                a1.prefs.put2("pending_pairing", null);
                a1.statusMessage = "";
                a1.renderScreen();
                break;
            case 2:
                Context a2 = activity;
                a2.startActivity(new Intent("android.settings.ACTION_PRINT_SETTINGS"));
                break;
            case 3:
                Context a3 = activity;
                a3.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + a3.getPackageName())));
                break;
            case 4:
                MainActivity a4 = activity;
                try {
                    // which is the index of the chosen list item; an index outside languageCodes
                    // throws, and the catch dismisses the dialog and sets a failure status instead
                    // of recreating the activity.
                    L10n.setUiLanguage(a4, L10n.languageCodes[which]);
                    Context ctx = TransferNotifier.appContext;
                    if (ctx != null) {
                        // The worker is restarted only when TransferNotifier already holds an app
                        // context.
                        TransferNotifier.startWorker(ctx);
                    }
                    dialog.dismiss();
                    a4.recreate();
                } catch (RuntimeException e) {
                    dialog.dismiss();
                    a4.setStatusMessage(L10n.translate("Operațiunea nu a reușit. Încearcă din nou."), true);
                }
                break;
            default:
                MainActivity a5 = activity;
                a5.showPrintFromOtherAppsHelp();
                break;
        }
    }
}
