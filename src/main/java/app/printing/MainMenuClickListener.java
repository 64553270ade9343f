/*
 * Serves as the single click handler for many buttons and menu entries of the main activity. The
 * action number given at construction selects a branch in onClick, and each branch calls into
 * MainActivity or builds a dialog or popup menu. Apart from the action and the activity, the
 * listener keeps no state; the drafts, flags and current section it reads or changes all live on
 * the activity.
 */
package app.printing;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.PrintStudioActivity;

public final class MainMenuClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public MainMenuClickListener(MainActivity host, int actionType) { action = actionType; activity = host; }

    @Override public final void onClick(View view) {
        int menuAction = action; MainActivity instance = activity;
        switch (menuAction) {
            // Session info is read when the dialog opens and passed to the confirm listener. The
            // negative button has no listener, so it only closes the dialog.
            case 0: { JSONObject session = instance.prefs.getSessionInfo(); new AlertDialog.Builder(instance).setTitle(L10n.translate("Elimină neutilizate (30 zile)")).setMessage(L10n.translate("Eliminăm imprimantele fără utilizare de cel puțin 30 de zile. Cele cu documente în așteptare sau istoric insuficient se păstrează.")).setNegativeButton(L10n.translate("Păstrează"), null).setPositiveButton(L10n.translate("Elimină"), new MainMenuListener(instance, session, 0)).show(); return; }
            case 1: instance.runUpdate(L10n.translate("Actualizare…"), new PairingStep(instance, 0), new PairingStep(instance, 1)); return;
            case 2: instance.showSection("devices"); return;
            case 3: instance.showSection("printers"); return;
            case 4: instance.showSection("send"); return;
            case 5: instance.syncQueue(false); return;
            case 6: instance.requestQrScan(); return;
            case 7: instance.showCodeDialog(); return;
            case 8: instance.active = false; instance.renderScreen(); return;
            // The field texts are copied into the activity first, so they stay there even when
            // validation fails; the email text goes to emailDraft and the password text to
            // importMessage. If a field is null, the earlier draft is kept. The trimmed email must
            // match the email pattern and the password must be non-empty, and only then is JSON
            // with the trimmed email and the untrimmed password submitted.
            case 9: { EditText emailField = instance.codeField; if (emailField != null) instance.emailDraft = emailField.getText().toString(); EditText passwordField = instance.passwordField; if (passwordField != null) instance.importMessage = passwordField.getText().toString(); if (!Patterns.EMAIL_ADDRESS.matcher(instance.emailDraft.trim()).matches()) { instance.setStatusMessage(L10n.translate("Introdu o adresă de e-mail validă."), true); } else if (instance.importMessage.isEmpty()) { instance.setStatusMessage(L10n.translate("Introdu parola."), true); } else { JSONObject credentials = MainActivity.buildJsonObject("email", instance.emailDraft.trim(), "password", instance.importMessage); instance.submitDocument(L10n.translate("Autentificare securizată…"), new PrinterSyncTask(instance, credentials, 1), new PairingStep(instance, 4)); } return; }
            case 10: instance.requestPairing(); return;
            case 11: instance.activitySummaryExpanded = !instance.activitySummaryExpanded; instance.renderScreen(); return;
            case 12: instance.checkConnection(false); return;
            // Closing here only clears local state (the pending pairing, DialogClickHandler 1); the
            // confirmation text says an accepted pairing stays in place.
            case 13: new AlertDialog.Builder(instance).setTitle(L10n.translate("Închizi asocierea?")).setMessage(L10n.translate("Închiderea de aici nu retrage o asociere deja acceptată. Cererea curentă expiră în Windows; poți genera un cod nou acolo.")).setNegativeButton(L10n.translate("Păstrează"), null).setPositiveButton(L10n.translate("Închide local"), (dialog, which) -> { instance.active = false; new DialogClickHandler(instance, 1).onClick(dialog, which); }).show(); return;
            // Both entries are disabled while busy2 is set, and each handler returns true to mark
            // the click as handled.
            case 14: { PopupMenu menu = new PopupMenu(instance, view); menu.getMenu().add(L10n.translate("Adaugă adresă IP")).setEnabled(!instance.busy2).setOnMenuItemClickListener(item -> { instance.showManualPrinterDialog(); return true; }); menu.getMenu().add(L10n.translate("Scanează codul QR")).setEnabled(!instance.busy2).setOnMenuItemClickListener(item -> { instance.scanPrinterQr(); return true; }); menu.show(); return; }
            case 15: instance.startNetworkScan(); return;
            case 16: instance.runAfterOnboarding(new MainActivityTask(instance, 13)); return;
            // The tap is ignored while busy is set.
            case 17: if (!instance.busy) instance.showSection("printers"); return;
            case 18: instance.syncQueue(false); return;
            case 19: {
                LinearLayout layout = instance.createDialogContent();
                layout.setPadding(instance.dp(16), instance.dp(8), instance.dp(16), instance.dp(8));
                // The dialog is created but not shown before the cards are built, so each
                // DialogChoiceAction can hold a reference to it.
                AlertDialog dialog = new AlertDialog.Builder(instance).setTitle(L10n.translate("Adaugă imprimantă")).setView(layout).setNegativeButton(L10n.translate("Înapoi"), null).create();
                View direct = instance.createChoiceCard(L10n.translate("Direct la imprimantă"), L10n.translate("Telefonul și imprimanta sunt în aceeași rețea."), "wifi", new DialogChoiceAction(instance, dialog, 2));
                // The tags let these cards be found with findViewWithTag.
                direct.setTag("add-printer-direct");
                layout.addView(direct);
                instance.addSpacer(layout, 8);
                View computer = instance.createChoiceCard(L10n.translate("Prin calculator"), L10n.translate("Scanează codul QR din Windows"), "computer", new DialogChoiceAction(instance, dialog, 3));
                computer.setTag("add-printer-pc");
                layout.addView(computer);
                dialog.show();
                return;
            }
            // The result comes back to the activity's onActivityResult with request code 2461.
            case 20: instance.startActivityForResult(new Intent(instance, PrintStudioActivity.class), 2461); return;
            case 21: instance.showSection("how_it_works"); return;
            case 22: instance.showSection("plan"); return;
            case 23: instance.addCloudPrinterAfterPairing(); return;
            // Any action number not listed behaves like 23.
            default: instance.addCloudPrinterAfterPairing();
        }
    }
}
