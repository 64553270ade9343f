/*
 * Handles the OK click of two input dialogs, choosing the behaviour by the action code fixed at
 * construction. Action 0 checks a typed 12-character code before passing it on for verification.
 * Any other action turns the typed text into a printer address and starts a local-network print.
 * The dialog is dismissed only when the input is accepted; otherwise the error is shown on the
 * field and the dialog stays open.
 */
package app.printing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class DialogClickListener3 implements View.OnClickListener {
	public final int action;
	public final AlertDialog dialog;
	public final EditText input;
	public final MainActivity activity;

	public DialogClickListener3(final int action, final AlertDialog dialog, final EditText input, final MainActivity activity) {
		this.action = action;
		this.activity = activity;
		this.input = input;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(final View v) {
		final int action = this.action;
		final Dialog dialog = this.dialog;
		final EditText input = this.input;
		final MainActivity activity = this.activity;
		switch (action) {
			case 0: {
				final int accent = MainActivity.ACCENT_RED;
				// Spaces and hyphens are removed and letters upper-cased with Locale.ROOT, so
				// "abcd-efgh-jk23" becomes "ABCDEFGHJK23". That passes the check, because the
				// allowed alphabet leaves out I, O, 0 and 1.
				final String code = input.getText().toString().replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
				if (!code.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{12}")) {
					input.setError(L10n.translate("Codul are 12 litere / cifre."));
				} else {
					dialog.dismiss();
					activity.verifyComputerKey(null, code);
				}
				break;
			}
			default: {
				final int accent = MainActivity.ACCENT_RED;
				try {
					final String endpointUrl = input.getText().toString().trim();
					final EndpointAddress uri = EndpointAddress.parse(endpointUrl.contains("://") ? endpointUrl : "ipp://" + endpointUrl + "/ipp/print");
					dialog.dismiss();
					activity.printOnLocalNetwork(uri.uri, L10n.translate("Imprimantă"), null, null);
				} catch (Exception t) {
					input.setError(L10n.translate("Introdu o adresă IP locală IPP sau IPPS validă."));
				}
				break;
			}
		}
	}
}
