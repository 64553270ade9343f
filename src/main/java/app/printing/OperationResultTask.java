/*
 * Applies the outcome of a finished delete, cancel or reprint to the activity. It clears the
 * running flag, finds a live activity still showing the same document, removes a deleted item from
 * the cached list, applies any queue snapshot, then sets the status text and redraws.
 */
package app.printing;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class OperationResultTask implements Runnable {
    public final MainActivity activity;
    public final String docId;
    public final boolean succeeded;
    public final boolean deleted;
    public final String itemId;
    public final long timestamp;
    public final JSONObject result;
    public final Exception error;
    public final int mode;

    public OperationResultTask(MainActivity activity, String docId, boolean succeeded,
            boolean deleted, String itemId, long timestamp,
            JSONObject result, Exception error, int mode) {
        this.activity = activity;
        this.docId = docId;
        this.succeeded = succeeded;
        this.deleted = deleted;
        this.itemId = itemId;
        this.timestamp = timestamp;
        this.result = result;
        this.error = error;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Cleared before any check, so a result that is later discarded still releases the running
        // flag.
        MainActivity.actionRunning.set(false);
        // When the activity that started the operation is going away, the current one from
        // activityRef is used instead; that one may be null.
        MainActivity owner = activity.isFinishing()
                || activity.isDestroyed()
                ? (MainActivity) MainActivity.activityRef.get()
                : activity;
        if (owner == null || owner.isFinishing()
                || owner.isDestroyed()
                || !docId.equals(owner.safeScope())) {
            return;
        }
        if (succeeded && deleted) {
            // Drops the deleted item from the cached list of the current document.
            if (!docId.isEmpty() && ((String) owner.defaultState.scope).equals(docId)) {
                JSONArray remaining = new JSONArray();
                JSONArray items = (JSONArray) owner.defaultState.items;
                // For example, items [a, b, c] with itemId b become [a, c]. Entries that are not
                // JSON objects are dropped as well.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null && !itemId.equals(item.optString("id"))) {
                        remaining.put(item);
                    }
                }
                owner.defaultState.items = remaining;
                owner.defaultState.updatedAt = Math.max(owner.defaultState.updatedAt, timestamp);
            }
        }
        if (result != null) {
            owner.applyQueueSnapshot(result);
        }
        // A failure shows the exception's message or a generic retry hint. A success shows the
        // deleted text, the reprint-queued text for mode 3, or the cancellation-requested text.
        owner.statusMessage = !succeeded
                ? error != null && error.getMessage() != null
                ? error.getMessage()
                : L10n.translate("Nu am putut încheia operațiunea. Verifică starea documentului în Activitate și încearcă din nou.")
                : L10n.translate(deleted
                ? "Documentul a fost șters de pe telefon."
                : mode == 3
                ? "Exemplarul pentru reimprimare este în coadă, la destinația documentului inițial."
                : "Anularea a fost cerută. Verifică starea documentului în Activitate.");
        // A success that still carries an error gets an extra note that the list could not be
        // reloaded and should be refreshed.
        if (succeeded && error != null) {
            owner.statusMessage += L10n.translate(" Lista nu a putut fi reîncărcată; apasă Actualizează.");
        }
        // cancelled is true whenever an error came back, whether or not the operation succeeded.
        owner.cancelled = error != null;
        owner.renderScreen();
    }
}
