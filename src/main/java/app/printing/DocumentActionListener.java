/*
 * Handles a tap on one button of a per-document action dialog; kind picks the action, and every
 * branch dismisses that dialog first. Kind 0 lets the user pick a printer for the document, and
 * kind 2 opens the system file picker. Kind 3 starts TestPageTask in an action dialog, and kinds 1
 * and 4 pass operation codes 3 and 1 to runDocumentOperation. Any other kind asks for confirmation
 * before deleting. The document path goes with each action into the dialog, picker state or task
 * it starts.
 */
package app.printing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class DocumentActionListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final String path;

    public DocumentActionListener(MainActivity activity, AlertDialog dialog, String path, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.path = path;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                int A = MainActivity.ACCENT_RED;
                dialog.dismiss();
                // Reads the printer list with a second argument of true; a null catalog is treated
                // as having no printers.
                JSONObject catalog = LocalPrinterCatalog.listPrinters(activity.prefs, true);
                // optJSONArray gives null when the key is missing, which is why the loop also
                // tests printersRaw for null.
                JSONArray printersRaw = catalog == null ? new JSONArray() : catalog.optJSONArray("printers");
                ArrayList<String> labels = new ArrayList<>();
                final ArrayList<JSONObject> available = new ArrayList<>();
                // Keeps only printers whose id still resolves in the same catalog. Labels and
                // available are appended together, so dialog item i maps to available.get(i). For
                // example, with printers A and B where only B resolves, there is one label, and
                // index 0 means B.
                for (int i = 0; printersRaw != null && i < printersRaw.length(); i++) {
                    JSONObject printer = printersRaw.optJSONObject(i);
                    if (printer != null && LocalPrinterCatalog.findPrinterByIdOrAlias(printer.optString("id"), catalog) != null) {
                        labels.add(printer.optString("name") + " • " + printer.optString("device_name"));
                        available.add(printer);
                    }
                }
                // With no resolvable printer, a status message asks the user to connect the
                // computer and sync the printer list, instead of showing an empty picker.
                if (available.isEmpty()) {
                    activity.setStatusMessage(L10n.translate("Conectează calculatorul și sincronizează lista de imprimante."), false);
                } else {
                    new AlertDialog.Builder(activity).setTitle(L10n.translate("Imprimanta acestui document"))

                            .setItems(labels.toArray(new String[0]), new PrintDialogClickListener(activity, path, available, 2)).show();
                }
                break;
            }
            case 1: {
                int A = MainActivity.ACCENT_RED;
                dialog.dismiss();
                activity.runDocumentOperation(path, 3);
                break;
            }
            case 2: {
                int A = MainActivity.ACCENT_RED;
                dialog.dismiss();
                // Both fields are stored on the activity before the picker launches; the failure
                // branch below resets both to empty.
                activity.activeFilter = path;
                activity.reprintSourceScope = activity.currentToken();
                try {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.setType("*/*");
                    intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/pdf", "image/*"});
                    intent.addCategory("android.intent.category.OPENABLE");
                    // Read-URI permission is granted on the picker intent, and request code 44
                    // identifies its result.
                    activity.startActivityForResult(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 44);
                } catch (ActivityNotFoundException e) {
                    // With no activity to handle the picker, the stored path and scope are
                    // cleared, and the user is told to share or print from the file's own app.
                    activity.activeFilter = "";
                    activity.reprintSourceScope = "";
                    activity.setStatusMessage(L10n.translate("Deschide fișierul în aplicația sa și folosește Distribuie sau Imprimare."), true);
                }
                break;
            }
            case 3: {
                int A = MainActivity.ACCENT_RED;
                dialog.dismiss();
                activity.showActionDialog(L10n.translate("Reiau verificarea…"), new TestPageTask(activity, path, 1), new PairingStep(activity, 7));
                break;
            }
            case 4: {
                int A = MainActivity.ACCENT_RED;
                dialog.dismiss();
                activity.runDocumentOperation(path, 1);
                break;
            }
            default: {
                int A = MainActivity.ACCENT_RED;
                dialog.dismiss();
                // Deletion needs a second confirmation: the negative button only closes the
                // dialog, and the positive one hands the path to DialogClickHandler2 kind 0.
                AlertDialog ask = new AlertDialog.Builder(activity).setTitle(L10n.translate("Ștergi documentul de pe telefon?")).setMessage(L10n.translate("Documentul va dispărea din Activitate, iar copia locală va fi eliminată. Nu îl vom mai trimite de pe acest telefon. Dacă Windows l-a preluat deja, poate fi imprimat.")).setNegativeButton(L10n.translate("Păstrează"), null).setPositiveButton(L10n.translate("Șterge"), new DialogClickHandler2(0, activity, path)).create();
                // The show listener is set before show() so that it fires for this dialog.
                ask.setOnShowListener(new DialogFocusListener(ask));
                ask.show();
                break;
            }
        }
    }
}
