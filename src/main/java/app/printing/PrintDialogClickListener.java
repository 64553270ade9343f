/*
 * Handles button clicks for three print dialogs, picking the branch by the action code given at
 * construction. The two untyped arguments mean different things in each branch. Action 0 starts a
 * PDF picker bound to a LAN printer. Action 1 runs an update step through a reprint callback. Any
 * other code keeps the chosen destination for an operation.
 */
package app.printing;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Network;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class PrintDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final Object first;
    public final Object second;

    public PrintDialogClickListener(MainActivity activity, Object first, Object second, int action) {
        this.action = action;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        MainActivity activity = this.activity;
        switch (action) {
            case 0 -> {
                JSONObject offer = (JSONObject) this.first;
                JSONObject printer = (JSONObject) this.second;
                try {
                    // While an import is pending, the click is ignored with no status message, so
                    // a second picker cannot open on top of the first.
                    if (MainActivity.importPending.get()) return;
                    Network localNetwork = LanIppTransport.findUsableNetwork(activity);
                    LocalPrinterCatalog.refreshNetworkState(activity, localNetwork);
                    // A missing network and an offer with no matching stored job both go to the
                    // catch below, which shows the same prompt to check the printer's LAN link.
                    if (localNetwork == null || activity.findMatchingStoredJob(offer) == null) throw new IOException();
                    // The picker request ties the printer, the offer, the network handle, the boot
                    // count and the current time to a request code kept in prefs. The activity
                    // result later finds the request by that code.
                    JSONObject request = LocalIntakeUtils.createPickerRequest(activity.prefs, printer, offer, localNetwork.getNetworkHandle(), LocalPrinterCatalog.bootCount, System.currentTimeMillis());
                    // The picker may read the document it returns.
                    Intent picker = new Intent("android.intent.action.OPEN_DOCUMENT").setType("application/pdf").addCategory("android.intent.category.OPENABLE").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        activity.startActivityForResult(picker, request.getInt("request_code"));
                    } catch (RuntimeException ex) {
                        // If the picker cannot be launched, the stored request is removed before
                        // rethrowing so no orphaned request code stays in prefs.
                        LocalIntakeUtils.clearPickerByRequestCode(activity.prefs, request.getInt("request_code"));
                        throw ex;
                    }
                } catch (Exception exception) {
                    activity.setStatusMessage(L10n.translate("Verifică legătura LAN a imprimantei și reia alegerea documentului."), true);
                }
            }
            case 1 -> {
                JSONObject offer = (JSONObject) this.first;
                JSONObject printer = (JSONObject) this.second;
                activity.showActionDialog(L10n.translate("Actualizare…"), new ContextualTask((Object) activity, (Object) offer, (Object) printer, 1), new PairingStep(activity, 10));
            }
            default -> {
                String operation = (String) this.first;
                ArrayList printers = (ArrayList) this.second;
                activity.showActionDialog(L10n.translate("Păstrez destinația…"), new RetargetTask(activity, operation, printers, n), new PairingStep(activity, 9));
            }
        }
    }
}
