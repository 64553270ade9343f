/*
 * Handles taps on the controls attached to a print job, each instance fixed to one action code
 * chosen by the screen that built it. The codes open a one-entry popup menu, clear a stored
 * welcome offer, confirm a disconnect, show the job's detail dialog, show a compatibility note
 * with the job's confirmation code, or show a diagnostic dialog. Every branch reads only the job
 * JSON and the activity's helpers, and hands follow-up work to DocumentMenuClickListener,
 * MainMenuListener or DocumentActionListener, which receive the same activity and job together
 * with their own mode number.
 */
package app.printing;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;

import java.io.IOException;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class JobActionClickListener
        implements View.OnClickListener {
    /**
     * Selects the switch branch in onClick; code 6 and any code without its own case other than
     * the default share no branch, since the default only covers values other than 0 to 6.
     */
    public final int action;
    public final MainActivity activity;
    /**
     * The job, or in the disconnect branch the computer entry, whose fields each branch reads with
     * opt getters, so missing keys yield empty strings, zero or null rather than exceptions.
     */
    public final JSONObject job;

    public JobActionClickListener(MainActivity activity, JSONObject job, int action) {
        this.action = action;
        this.activity = activity;
        this.job = job;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            default: {
                PopupMenu popupMenu = new PopupMenu(mainActivity, view);
                // Any action value outside 0 to 6 lands here and opens a popup whose single entry
                // forwards to DocumentMenuClickListener with mode 0.
                popupMenu.getMenu().add(L10n.translate("Printează direct un PDF…")).setOnMenuItemClickListener(new DocumentMenuClickListener(mainActivity, job, 0));
                popupMenu.show();
                return;
            }
            case 0: {
                PopupMenu popupMenu = new PopupMenu(mainActivity, view);
                popupMenu.getMenu().add(L10n.translate("Elimină din lista mea")).setOnMenuItemClickListener(new DocumentMenuClickListener(mainActivity, job, 1));
                popupMenu.show();
                return;
            }
            case 1: {
                // The stored offer is cleared only when its "operation" matches this job's, so
                // dismissing an unrelated job leaves the offer in place; the screen is redrawn in
                // both cases.
                JSONObject welcomeOffer = PairingValidator.loadWelcomeOffer(mainActivity.prefs);
                if (welcomeOffer != null && job.optString("operation").equals(welcomeOffer.optString("operation"))) {
                    mainActivity.prefs.putString("welcome_test_offer_v1", null);
                }
                mainActivity.renderScreen();
                return;
            }
            case 2: {
                String name = job.optString("name", L10n.translate("Calculator"));
                // Cancelling only closes the dialog; the disconnect work is done by
                // MainMenuListener mode 2 when the positive button is pressed.
                new AlertDialog.Builder(mainActivity).setTitle(L10n.translate("Deconectezi ") + name + "?").setMessage(L10n.translate("Elimini accesul acestui telefon la calculator. Celelalte telefoane rămân conectate. Identitatea, planul și utilizarea acestui telefon se păstrează.")).setNegativeButton(L10n.translate("Păstrează"), null).setPositiveButton(L10n.translate("Deconectează"), new MainMenuListener(mainActivity, job, 2)).show();
                return;
            }
            case 3: {
                String jobId = job.optString("id");
                String state = job.optString("state");
                JSONObject remote = job.optJSONObject("remote");
                // With a "remote" object present its "status" wins over the local "state"; this
                // value drives the recoverable hint and the retry label, while the raw local state
                // drives the destination and final-state checks.
                String status = remote == null ? state : remote.optString("status");
                LinearLayout linearLayout = mainActivity.createColumnLayout();
                linearLayout.setPadding(mainActivity.dpToPx(22.0f), mainActivity.dpToPx(12.0f), mainActivity.dpToPx(22.0f), mainActivity.dpToPx(10.0f));
                linearLayout.addView(mainActivity.makeTextView(OwnerUtils.describeStatus(job), 14, -10_193_781, false));
                mainActivity.addSpacer(linearLayout, 10);
                linearLayout.addView(mainActivity.makeTextView(mainActivity.describeTarget(job), 13, -15_454_656, true));
                mainActivity.addSpacer(linearLayout, 6);
                StringBuilder stringBuilder = new StringBuilder();
                int pages = job.optInt("pages");
                linearLayout.addView(mainActivity.makeTextView(stringBuilder.append(L10n.getPlural(pages == 1 ? " pagină" : " pagini", 2_131_427_328, pages)).append(" · PDF").toString(), 12, -10_193_781, false));
                // A hold reason is shown only while the job is neither submitted nor cancelled,
                // and gets a translated prefix only when it is non-empty, so no empty note line
                // appears.
                String holdNote = OwnerUtils.isSubmitted(job) || OwnerUtils.isCancelled(job) ? "" : OwnerUtils.holdReason(job);
                holdNote = holdNote.isEmpty() ? "" : L10n.translate("Motiv verificare: ") + holdNote;
                if (!holdNote.isEmpty()) {
                    mainActivity.addSpacer(linearLayout, 8);
                    linearLayout.addView(mainActivity.makeTextView(holdNote, 11, -10_193_781, false));
                }
                // Diagnostic report, only for jobs that are still open and not held for quota, auth or target.
                JSONObject report = null;
                // Dismissed or locally cancelled jobs, and jobs whose local state is delivered or
                // cancelled, never get a help button.
                if (!job.optBoolean("dismissed") && !job.optBoolean("cancelled_locally")) {
                    String currentStatus = job.optString("state");
                    if (!"delivered".equals(currentStatus) && !"cancelled".equals(currentStatus)) {
                        JSONObject remoteInfo = job.optJSONObject("remote");
                        if (remoteInfo != null) {
                            currentStatus = remoteInfo.optString("status");
                        }
                        if (!"submitted".equals(currentStatus) && !"cancelled".equals(currentStatus)) {
                            String holdReason = OwnerUtils.holdReason(job);
                            if (!"quota".equals(holdReason) && !"auth".equals(holdReason) && !"target".equals(holdReason)) {
                                JSONObject lan = job.optJSONObject("lan");
                                JSONObject route = lan == null ? null : lan.optJSONObject("route");
                                JSONObject info = route == null ? null : route.optJSONObject("info");
                                // A report already stored for the printer route is preferred; the
                                // path lan.route.info may be null at any step, and the report
                                // lookup receives null then.
                                report = PrinterDiagnostics.getReport(info);
                                // A synthetic report is built only when none is stored and
                                // something went wrong: failed or needs_attention status, a
                                // non-empty hold reason, a non-zero automatic failure count, or an
                                // unavailable printer.
                                if (report == null && ("failed".equals(currentStatus) || "needs_attention".equals(currentStatus) || !holdReason.isEmpty() || job.optInt("automatic_failures") != 0 || job.optBoolean("printer_unavailable"))) {
                                    try {
                                        // The wrapped exception message is "retry_limit" when that
                                        // is the hold reason and "offline" for every other
                                        // trigger, so the report reflects why the queue stopped.
                                        report = PrinterDiagnostics.wrapReport(PrinterDiagnostics.buildReport("queue", info, new IOException("retry_limit".equals(holdReason) ? holdReason : "offline"), 0L, Build.VERSION.SDK_INT));
                                    }
                                    catch (Exception exception) {
                                        // A failure while building the report only drops the help
                                        // button; the rest of the dialog is still shown.
                                        report = null;
                                    }
                                }
                            }
                        }
                    }
                }
                if (report != null) {
                    linearLayout.addView(mainActivity.createHelpButton(report));
                }
                ScrollView scrollView = new ScrollView(mainActivity);
                scrollView.addView(linearLayout);
                // The dialog is created before the action buttons are added because each
                // DocumentActionListener needs the dialog to close it; views added to the layout
                // later still appear since the dialog is shown only at the end.
                AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).setTitle(job.optString("name", L10n.translate("Document PDF"))).setView(scrollView).setPositiveButton(L10n.translate("Închide"), null).create();
                if ("waiting_local".equals(state)) {
                    linearLayout.addView(mainActivity.createStyledButton(L10n.translate("Alege destinația"), false, new DocumentActionListener(mainActivity, alertDialog, jobId, 0)));
                }
                if (JobStore.isRecoverable(job)) {
                    linearLayout.addView(mainActivity.makeTextView(L10n.translate("Un exemplar nou, la aceeași imprimantă."), 13, -10_193_781, false));
                    if ("needs_attention".equals(status)) {
                        linearLayout.addView(mainActivity.makeTextView(L10n.translate("Poate ieși încă un exemplar."), 13, -10_193_781, false));
                    }
                    if (job.optBoolean("copy_available")) {
                        // With a local copy present the job can be resent directly (mode 1); the
                        // label differs for delivered jobs.
                        linearLayout.addView(mainActivity.createEnabledButton(L10n.translate("delivered".equals(state) ? "Reprintează" : "Tipărește din nou"), new DocumentActionListener(mainActivity, alertDialog, jobId, 1)));
                    } else {
                        // Without the local copy the user must pick the file again, handled by
                        // mode 2.
                        linearLayout.addView(mainActivity.makeTextView(L10n.translate("Copia locală nu mai este disponibilă. Alege fișierul din nou; va fi trimis la destinația acestui document."), 13, -10_193_781, false));
                        linearLayout.addView(mainActivity.createEnabledButton(L10n.translate("Alege fișierul pentru reimprimare"), new DocumentActionListener(mainActivity, alertDialog, jobId, 2)));
                    }
                }
                if (!JobStore.isFinalState(state)) {
                    if (!job.optString("hold").isEmpty()) {
                        // The retry button exists only for held jobs; its label switches to the
                        // status check wording when a remote record reports failed or
                        // needs_attention, but both labels use mode 3.
                        linearLayout.addView(mainActivity.createStyledButton(L10n.translate(remote != null && ("failed".equals(status) || "needs_attention".equals(status)) ? "Verifică statusul păstrat" : "Reîncearcă aceeași cerere"), false, new DocumentActionListener(mainActivity, alertDialog, jobId, 3)));
                    }
                    linearLayout.addView(mainActivity.createEnabledButton(L10n.translate("Anulează"), new DocumentActionListener(mainActivity, alertDialog, jobId, 4)));
                }
                mainActivity.addSpacer(linearLayout, 8);
                // The delete-from-phone button is added for every job regardless of state.
                linearLayout.addView(mainActivity.createEnabledButton(L10n.translate("Șterge de pe telefon"), new DocumentActionListener(mainActivity, alertDialog, jobId, 5)));
                alertDialog.show();
                return;
            }
            case 4: {
                String confirmationCode = job.optString("confirmation_code", "");
                new AlertDialog.Builder(mainActivity).setTitle(L10n.translate("Compatibilitate Windows")).setMessage(L10n.translate("Actualizează aplicația Windows pentru conectare automată. Dacă versiunea veche cere confirmare, verifică numărul ") + confirmationCode + L10n.translate(" și permite telefonul acolo.")).setPositiveButton(L10n.translate("Am înțeles"), null).show();
                return;
            }
            case 5: {
                mainActivity.showDiagnosticDialog(job);
                return;
            }
            // Code 6 has no body of its own and drops out of the switch to the shared code below.
            case 6: 
        }
        JSONObject report = PrinterDiagnostics.getReport(job);
        // A stored report is reused; otherwise a "probe" report is saved with an "offline"
        // IOException and shown.
        mainActivity.showDiagnosticDialog(report == null ? PrinterDiagnostics.saveReport("probe", job, new IOException("offline"), 0L) : report);
    }
}
