/*
 * Bundles a receiver and up to four untyped argument slots so that one deferred step can be posted
 * as a Runnable or fired as a JSON callback. The kind value picks the branch in run(), and each
 * branch casts the slots back to the types it expects.
 */
package app.printing;

import android.printservice.PrintJob;

import java.util.Set;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.QriPrintService;

/**
 * One Runnable for three jobs chosen by kind. 0 forwards a print request to the activity. 1 checks
 * a stored job attempt for the print service. 3 runs the action that waited for onboarding, as the
 * callback of the onboarding job.
 */
public final class DeferredAction implements Runnable, JsonCallback {
    public final int kind;
    public final Object receiver;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * General constructor. The caller must pass slot values whose runtime types match the casts in
     * run() for the chosen kind, or run() throws ClassCastException.
     */
    public DeferredAction(Object receiver, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Used for the default branch. The action goes into first and must be a Runnable; the other
     * three slots stay null.
     */
    public DeferredAction(int kind, Object receiver, Object action) {
        this(receiver, action, null, null, null, kind);
    }

    /**
     * Fixes kind to 1 and places each argument in the slot branch 1 reads: key in first, job in
     * second, attempt in third and server in fourth.
     */
    public DeferredAction(QriPrintService service, JSONObject attempt, JSONObject server, String key, PrintJob job) {
        kind = 1;
        this.receiver = service;
        this.third = attempt;
        this.fourth = server;
        this.first = key;
        this.second = job;
    }

    /**
     * The callback's JSON result is ignored; receiving it only triggers run().
     */
    @Override
    public final void onResult(JSONObject result) {
        run();
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) receiver;
                activity.handlePrintRequest((String) first, (String) second, (JSONObject) third, (JSONObject) fourth);
                return;
            }
            case 1: {
                QriPrintService service = (QriPrintService) receiver;
                JSONObject attempt = (JSONObject) third;
                JSONObject server = (JSONObject) fourth;
                String key = (String) first;
                PrintJob job = (PrintJob) second;
                Set pending = QriPrintService.pendingJobs;
                JSONObject result;
                Exception error;
                try {
                    // A stored terminal result is reported as it is, with no network call.
                    // Otherwise the attempt needs a job_id to poll, and an attempt without one
                    // becomes an error rather than being resent.
                    if (attempt.has("terminal")) {
                        result = attempt.getJSONObject("terminal");
                    } else {
                        if (!attempt.has("job_id")) {
                            throw new IllegalStateException(L10n.translate("\u00cencercare veche p\u0103strat\u0103 pentru verificare. Nu o retrimitem automat."));
                        }
                        // The attempt is remembered before the status fetch, so it stays recorded
                        // even if the fetch throws.
                        service.rememberJob(attempt);
                        result = QriPrintService.fetchJobStatus(new ApiClient(server.optString("origin"),
                                server.optString("token")), attempt.getString("job_id"));
                    }
                    error = null;
                } catch (Exception e) {
                    result = null;
                    error = e;
                } finally {
                    // The key leaves the pending set on both success and failure, so the same job
                    // can be checked again later.
                    pending.remove(key);
                }
                // Exactly one of result and error is non-null here, and the reporter runs on the
                // service's handler.
                service.handler.post(new PrintJobStatusReporter(service, error, job, key, result));
                return;
            }
            // Kinds other than 0 and 1 all run the Runnable stored in first.
            default: {
                ((Runnable) first).run();
                return;
            }
        }
    }
}
