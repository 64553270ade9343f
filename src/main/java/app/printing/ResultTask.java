package app.printing;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

/**
 * The end of a MainActivity.runTask job, on the main thread: frees the task's flag and the header
 * spinner, then hands the result to the callback or shows the error. A result that belongs to
 * another scope (the account changed while the job ran) is dropped.
 */
public final class ResultTask implements Runnable {
    public final MainActivity activity;
    public final AtomicBoolean running;
    public final boolean silent;
    public final String scope;
    public final Exception error;
    public final JsonCallback callback;
    public final JSONObject result;
    public final String label;

    public ResultTask(MainActivity activity, AtomicBoolean running, boolean silent, String scope, Exception error,
            JsonCallback callback, JSONObject result, String label) {
        this.activity = activity;
        this.running = running;
        this.silent = silent;
        this.scope = scope;
        this.error = error;
        this.callback = callback;
        this.result = result;
        this.label = label;
    }

    @Override
    public void run() {
        running.set(false);
        if (!silent && !label.isEmpty()) {
            activity.connecting = false;
            activity.updateProgressUi();
        }
        if (activity.isFinishing() || activity.isDestroyed() || activity.prefs == null
                || !scope.equals(activity.safeScope())) {
            return;
        }
        if (error == null) {
            try {
                callback.onResult(result);
            } catch (Exception e) {
                activity.setStatusMessage(L10n.translate("Răspunsul primit nu a putut fi procesat. Actualizează ecranul."), true);
            }
        } else if (!silent) {
            activity.setStatusMessage(error.getMessage() == null
                    ? L10n.translate("Operațiunea nu a reușit. Încearcă din nou.") : error.getMessage(), true);
        }
    }
}
