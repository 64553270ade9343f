/*
 * Runs a three-step check of the published legal documents for a confirmation dialog, with the
 * step picked by which constructor was used. Step 0 runs on the UI thread and puts the dialog into
 * a busy state. It then submits step 1 to the executor, which fetches and parses the documents in
 * the background. Step 1 hands the result to step 2 on the UI thread, which updates the status
 * text and buttons. Both UI steps first check that the dialog is still the activity's current
 * confirmDialog2 and still showing, and that the activity is alive.
 */
package app.printing;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import app.legal.LegalDocs;
import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class LegalDocsCheckTask implements Runnable {
	public final int mode;
	public final Object payload;
	public final MainActivity activity;
	public final AlertDialog dialog;
	public final Button primaryButton;
	public final TextView statusText;
	public final Button secondaryButton;
	public final Button tertiaryButton;

	/**
	 * The three constructors differ only in parameter order, which sets mode to 0, 1 or 2. payload
	 * holds the executor in modes 0 and 1 and the parsed documents, possibly null, in mode 2.
	 */
	public LegalDocsCheckTask(final MainActivity activity, final AlertDialog dialog, final ExecutorService payload, final Button primaryButton, final Button secondaryButton, final Button tertiaryButton, final TextView statusText) {
		this.mode = 0;
		this.activity = activity;
		this.dialog = dialog;
		this.payload = payload;
		this.primaryButton = primaryButton;
		this.secondaryButton = secondaryButton;
		this.tertiaryButton = tertiaryButton;
		this.statusText = statusText;
	}

	public LegalDocsCheckTask(final MainActivity activity, final ExecutorService payload, final AlertDialog dialog, final Button primaryButton, final TextView statusText, final Button secondaryButton, final Button tertiaryButton) {
		this.mode = 1;
		this.activity = activity;
		this.payload = payload;
		this.dialog = dialog;
		this.primaryButton = primaryButton;
		this.statusText = statusText;
		this.secondaryButton = secondaryButton;
		this.tertiaryButton = tertiaryButton;
	}

	public LegalDocsCheckTask(final MainActivity activity, final AlertDialog dialog, final Button primaryButton, final LegalDocs payload, final TextView statusText, final Button secondaryButton, final Button tertiaryButton) {
		this.mode = 2;
		this.activity = activity;
		this.dialog = dialog;
		this.primaryButton = primaryButton;
		this.payload = payload;
		this.statusText = statusText;
		this.secondaryButton = secondaryButton;
		this.tertiaryButton = tertiaryButton;
	}

	@Override
	public final void run() {
		final int mode = this.mode;
		final Object payload = this.payload;
		switch (mode) {
			case 0: {
				// UI thread: show the progress state and start the background check
				final ExecutorService executor = (ExecutorService) payload;
				final MainActivity activity = this.activity;
				final AlertDialog dialog = this.dialog;
				// Returns without changes if the dialog has been replaced or closed, the executor
				// is shut down, or the activity is going away, so no work starts for a dialog
				// nobody sees.
				if (activity.confirmDialog2 != dialog || !dialog.isShowing() || executor.isShutdown() || activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				final Button primaryButton = this.primaryButton;
				primaryButton.setEnabled(false);
				final Button secondaryButton = this.secondaryButton;
				secondaryButton.setVisibility(View.GONE);
				final Button tertiaryButton = this.tertiaryButton;
				tertiaryButton.setVisibility(View.GONE);
				final TextView statusText = this.statusText;
				statusText.setText(L10n.translate("Se verifică documentele de pe print.example…"));
				// The next step receives the same executor and views, so it can post results back
				// to this dialog.
				executor.execute(new LegalDocsCheckTask(activity, executor, dialog, primaryButton, statusText, secondaryButton, tertiaryButton));
				break;
			}
			case 1: {
				// Background thread: fetch the legal documents, then report back on the UI thread
				final ExecutorService executor = (ExecutorService) payload;
				final MainActivity activity = this.activity;
				LegalDocs legalDocs;
				try {
					// Any failure in the request or in parsing leaves legalDocs null, and step 2
					// reports this as a failed check instead of throwing on the worker thread.
					legalDocs = LegalDocs.parse(new ApiClient(ServerConfig.origin(), "").getJson("/v1/legal"));
				} catch (Exception t) {
					legalDocs = null;
				}
				// Once the executor is shut down, no result is posted back.
				if (!executor.isShutdown()) activity.runOnUiThread(new LegalDocsCheckTask(activity, this.dialog, this.primaryButton, legalDocs, this.statusText, this.secondaryButton, this.tertiaryButton));
				break;
			}
			default: {
				// UI thread: show the result of the check
				final MainActivity activity = this.activity;
				final AlertDialog dialog = this.dialog;
				// The dialog or activity may have changed while the fetch ran, so the guard is
				// repeated before touching views; the executor is not checked again here.
				if (activity.confirmDialog2 != dialog || !dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				final LegalDocs legalDocs = (LegalDocs) payload;
				final Button primaryButton = this.primaryButton;
				primaryButton.setEnabled(true);
				final TextView statusText = this.statusText;
				// The primary button is re-enabled in all three outcomes, so after a failure or an
				// unpublished state the dialog is back to its usable state.
				if (legalDocs == null) {
					statusText.setText(L10n.translate("Nu am putut verifica documentele. Verifică internetul și încearcă din nou sau contactează office@print.example."));
				} else if (!legalDocs.published) {
					statusText.setText(L10n.translate("Documentele nu sunt încă publicate. Încearcă din nou mai târziu sau contactează office@print.example."));
				} else {
					statusText.setText(L10n.translate("Consultă documentele publicate de Example SRL pe print.example."));
					final Button secondaryButton = this.secondaryButton;
					secondaryButton.setOnClickListener(new ViewActionListener(activity, legalDocs, 0));
					final Button tertiaryButton = this.tertiaryButton;
					tertiaryButton.setOnClickListener(new ViewActionListener(activity, legalDocs, 1));
					secondaryButton.setVisibility(View.VISIBLE);
					tertiaryButton.setVisibility(View.VISIBLE);
					// Only on success are the two document buttons wired and shown, and the
					// primary button hidden.
					primaryButton.setVisibility(View.GONE);
				}
				break;
			}
		}
	}
}
