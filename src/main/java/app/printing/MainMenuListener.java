/*
 * Dispatches a main-menu dialog choice by kind. Kind 0 starts a printer sync in an action dialog,
 * and kind 1 sends a diagnostic report on the network executor. Kind 2 submits a PrintTask of kind
 * 2 with freshly built credentials, and any other kind shows the diagnostic dialog for the
 * payload.
 */
package app.printing;

import android.content.DialogInterface;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class MainMenuListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final JSONObject payload;

    public MainMenuListener(MainActivity activity, JSONObject payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0: {
                int A = MainActivity.ACCENT_RED;
                activity.showActionDialog(L10n.translate("Actualizare…"), new PrinterSyncTask(activity, payload, 2), new PairingStep(activity, 8));
                break;
            }
            case 1: {
                JSONObject profile = activity.prefs.diagnosticSnapshot();
                // compareAndSet lets a report start only while pairingInProgress is false. A
                // second tap while it is true does nothing, not even show a status message.
                if (activity.pairingInProgress.compareAndSet(false, true)) {
                    activity.setStatusMessage(L10n.translate("Trimit raportul tehnic…"), false);
                    MainActivity.NETWORK_EXECUTOR.execute(new DispatchTask(activity, payload, profile, 3));
                }
                break;
            }
            case 2: {
                int A = MainActivity.ACCENT_RED;
                // Credentials are built anew on each click.
                ApiClient acc = activity.buildCredentials();
                activity.submitDocument(

                        "Deconectare…", new PrintTask(2, acc, payload), new PairingStep(activity, 6));
                break;
            }
            default: {
                int A = MainActivity.ACCENT_RED;
                activity.showDiagnosticDialog(payload);
                break;
            }
        }
    }
}
