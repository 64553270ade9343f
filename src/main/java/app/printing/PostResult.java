package app.printing;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

/**
 * Kind 0: the end of a direct-picker import (DispatchTask kind 2), on the main thread. It goes to
 * the live activity, unless that now belongs to another owner than the picker request: the queue
 * state is applied and the status tells whether the transfer to the printer started.
 */
public final class PostResult implements Runnable {
    public final int kind;
    public final JSONObject input;
    public final JSONObject state;
    public final Exception error;
    public final boolean started;

    public PostResult(int kind, JSONObject input, JSONObject state, Exception error, boolean started) {
        this.kind = kind;
        this.input = input;
        this.state = state;
        this.error = error;
        this.started = started;
    }

    @Override
    public void run() {
        MainActivity activity = (MainActivity) MainActivity.activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || activity.prefs == null) return;
        try {
            if (!OwnerUtils.sameOwner(input.optJSONObject("owner"), OwnerUtils.buildOwner(activity.prefs.getSessionInfo()))) return;
        } catch (Exception otherIdentity) {
            return;
        }
        if (state != null) activity.applyQueueSnapshot(state);
        String message;
        if (started) {
            message = L10n.translate("Documentul a fost trimis către imprimanta locală. Urmărește starea în Activitate.");
            // Started, but a later step (the queue refresh) failed.
            if (error != null) message += L10n.translate(" Lista nu a putut fi reîncărcată; apasă Actualizează.");
        } else {
            // Import errors carry a text for the user; the picker checks throw bare codes.
            message = error instanceof PdfImportException ? error.getMessage()
                    : L10n.translate("Documentul nu a putut fi trimis. Verifică legătura LAN a imprimantei și alege-l din nou.");
        }
        activity.setStatusMessage(message, !started);
    }
}
