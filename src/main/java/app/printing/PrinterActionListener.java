/*
 * Handles a click on one of several printer actions, chosen by kind: print over the local network
 * to a given target, print under the catalog display name with extra settings, make a printer the
 * default, or, for any other kind, show a plain info dialog. Both constructors fill the same two
 * fields in different roles, and the casts in each branch decide what extra and payload must hold.
 */
package app.printing;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class PrinterActionListener implements View.OnClickListener {
    public final Object extra, payload; public final MainActivity activity; public final int kind;
    /**
     * For the dialog branch, name becomes the title and settings must be the String message.
     */
    public PrinterActionListener(MainActivity host, String name, Object settings, int id) { kind = id; activity = host; extra = name; payload = settings; }
    public PrinterActionListener(MainActivity host, JSONObject plan, Object sourceVendor, int id) { kind = id; activity = host; payload = plan; extra = sourceVendor; }
    @Override public final void onClick(View ignored) { int kind = this.kind; Object payload = this.payload; Object extra = this.extra; MainActivity activity = this.activity; switch (kind) {
        case 0: { String target = (String) extra; JSONObject printer = (JSONObject) payload; activity.printOnLocalNetwork(target, printer.optString("name", L10n.translate("Imprimantă")), printer, null); return; }
        case 1: activity.printOnLocalNetwork("", LocalPrinterCatalog.printerDisplayName((JSONObject) payload), (JSONObject) payload, (JSONObject) extra); return;
        case 2: {
            JSONObject printer = (JSONObject) payload; PrinterEntry entry = (PrinterEntry) extra;
            // A printer with local_route is saved on the device at once; any other printer is
            // saved through a submitted job that uses freshly built credentials.
            if (printer.has("local_route")) {
                // accountId and the stored printer_id both take the entry's id, and cancelled is
                // cleared before the screen switches to send. If any step throws, the user is
                // asked to choose the printer again.
                try { SealedStore prefs = activity.prefs; JobStore.rememberLastPrinter(prefs, prefs.getSessionInfo(), printer); String printerId = activity.accountId = entry.id; activity.prefs.putString("printer_id", printerId); activity.currentScreen = "send"; activity.statusMessage = L10n.translate("Imprimanta acestui telefon a fost actualizată."); activity.cancelled = false; activity.renderScreen(); }
                catch (Exception e) { activity.setStatusMessage(L10n.translate("Conectarea s-a schimbat. Alege din nou imprimanta înainte de trimitere."), true); }
            } else { DirectShareClient client = activity.buildCredentials(); activity.submitDocument(L10n.translate("Salvare imprimantă implicită…"), new PrintTask(0, client, entry), new PrintTask(1, activity, entry)); } return; }
        default: new AlertDialog.Builder(activity).setTitle((String) extra).setMessage((String) payload).setPositiveButton(L10n.translate("Am înțeles"), null).show(); return;
    }}
}
