package app.report;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

/**
 * Kind 1: tells, on the main thread, whether the printer report (DispatchTask 3) reached the
 * server. It shows on the live activity, and only while the account that sent it is still the
 * one signed in.
 */
public final class ReportResult implements Runnable {
    public final JSONObject account;
    public final boolean success;
    public final int kind;

    public ReportResult(JSONObject account, boolean success, int kind) {
        this.account = account;
        this.success = success;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity activity = (MainActivity) MainActivity.activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || !activity.isSameAccount(account)) {
            return;
        }
        activity.setStatusMessage(success
                ? L10n.translate("Raportul tehnic a fost trimis. Mulțumim!")
                : L10n.translate("Raportul tehnic nu a putut fi trimis. Verifică internetul și încearcă din nou."), !success);
    }
}
