/*
 * Handles a per-document menu item in one of two ways chosen by mode. Mode 0 shows the printer's
 * default-paper note before the user picks a document. Any other mode asks the user to confirm
 * removing the entry from this phone's list. Both paths hand the confirmed choice to
 * PrintDialogClickListener, passing 0 or 1 to match the path taken.
 */
package app.printing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;

import java.io.IOException;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class DocumentMenuClickListener implements MenuItem.OnMenuItemClickListener {
    public final int mode;
    public final MainActivity activity;
    public final JSONObject document;

    public DocumentMenuClickListener(MainActivity activity, JSONObject document, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.document = document;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (mode) {
            case 0:
            final JSONObject device = document;
            // Works on a copy of the document.
            final MainActivity activity = this.activity;
            // While an import is already running, only an informational status is shown (the false
            // flag) and no dialog opens.
            if (MainActivity.importPending.get()) activity.setStatusMessage(L10n.translate(
                "Sunt deja documente în curs de import. Așteaptă încheierea lor, apoi distribuie din nou fișierele."),
                false);
            else try {
                final JSONObject fresh = new JSONObject(device.toString());
                final JSONObject printer = activity.prefs.getPrinterHelper();
                // A route that is not ready becomes an IOException, so it lands in the same catch
                // as a missing local_route or a capabilities error.
                if (!activity.isLocalRouteReady(fresh)) throw new IOException();
                final String caps = fresh.optString("name") + "\n\n" + L10n.translate(
                    "Pentru acest document, se folosește hârtia implicită a imprimantei. Setările Windows rămân neschimbate.");
                final JSONObject local = fresh.getJSONObject("local_route");
                // When the capabilities built from the local route list no media sizes, a line
                // saying IPP does not report the paper format is appended; otherwise the message
                // is just the name and the default-paper note.
                final String localSizeMessage = LocalPrinterCatalog.buildPrintCapabilities(local)
                    .getJSONArray("media_sizes").length() == 0
                    ? caps + "\n\n" + L10n.translate("Formatul hârtiei nu este raportat prin IPP.") : caps;
                final AlertDialog d = new AlertDialog.Builder(activity)
                    .setTitle(L10n.translate("Hârtia implicită a imprimantei"))
                    .setMessage(localSizeMessage)
                    .setNegativeButton(L10n.translate("Înapoi"), null)
                    .setPositiveButton(
                        L10n.translate("Alege documentul"),
                        new PrintDialogClickListener(activity, fresh, printer, 0))
                    .show();
            } catch (Exception exception) {
                // The true flag marks this status as an error, unlike the pending-import message.
                activity.setStatusMessage(L10n.translate(
                        "Verifică legătura LAN a imprimantei și reia alegerea documentului."), true);
            }
            break;
            // The negative button has no listener, so choosing it only dismisses the dialog and
            // keeps the entry.
            default:
            final MainActivity fromActivity = this.activity;
            final JSONObject printerForm = fromActivity.prefs.getPrinterHelper();
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fromActivity)
                    .setTitle(L10n.translate("Elimină din lista mea"));
            final JSONObject device2 = document;
            final AlertDialog dialog = dialogBuilder.setMessage(
                    device2.optString("name") + "\n\n" +
                            L10n.translate(
                                    "Se elimină doar din lista acestui telefon. Documentele din coadă și asocierile se păstrează."))
                    .setNegativeButton(L10n.translate("Păstrează"), (DialogInterface.OnClickListener) null)
                    .setPositiveButton(L10n.translate("Elimină"),
                            new PrintDialogClickListener(fromActivity, printerForm,
                                    device2, 1))
                    .show();
        }

        // The click is reported as handled in every mode.
        return true;
    }
}
