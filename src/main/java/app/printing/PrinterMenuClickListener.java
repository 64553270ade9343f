/*
 * Dispatches a printer menu item by action. Action 0 opens a dialog asking for a local printer's
 * IPP address; any other action just refreshes the activity's screen. Either way the click is
 * reported as handled.
 */
package app.printing;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.MenuItem;
import android.widget.EditText;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class PrinterMenuClickListener implements MenuItem.OnMenuItemClickListener {
        public final int action;
        public final MainActivity activity;

        public PrinterMenuClickListener(MainActivity activity, int action) {
                this.action = action;
                this.activity = activity;
        }

        @Override
        public final boolean onMenuItemClick(MenuItem item) {
                switch (action) {
                        case 0:
                                // Asks for the address of a printer on the local network.
                                EditText input = new EditText(activity);
                                input.setSingleLine(true);
                                input.setHint("ipp://192.168.1.20/ipp/print");
                                // Caps the typed address at 2048 characters before any checking
                                // happens.
                                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2048)});
                                AlertDialog dialog = new AlertDialog.Builder(activity)
                                        .setTitle(L10n.translate("Adaugă adresă IP"))
                                        .setView(input)
                                        .setMessage(L10n.translate("Folosește adresa IP locală și calea IPP a imprimantei. Nu sunt acceptate adrese publice."))
                                        .setNegativeButton(L10n.translate("Înapoi"), null)
                                        .setPositiveButton(L10n.translate("Verifică"), null)
                                        .create();
                                dialog.setOnShowListener(new DialogShowListener(0, dialog, input, activity));
                                dialog.show();
                                return true;
                        default:
                                // Other actions open no dialog and only redraw the screen.
                                activity.refreshScreen();
                                return true;
                }
        }
}
