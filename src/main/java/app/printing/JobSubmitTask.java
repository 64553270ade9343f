/*
 * Performs the begin step of a LAN print job. It verifies the stored keys against the job
 * parameters, records the attempt, posts to the job's begin endpoint and applies the returned
 * plan. Only when the server allows submission and the stored entry has no cancel request does it
 * verify again and update the transfer notification. Every other outcome, including any exception
 * on the way, ends the task with a StudioException.
 */
package app.printing;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class JobSubmitTask implements Runnable {
    public final SealedStore host;
    public final JSONObject params;
    public final AtomicBoolean cancelled;
    public final JobStore store;
    public final String jobId;
    public final AtomicBoolean submitted;
    public final ApiClient api;
    public final Context context;

    public JobSubmitTask(SealedStore host, JSONObject params, AtomicBoolean cancelled, JobStore store, String jobId, AtomicBoolean submitted, ApiClient api, Context context) {
        this.host = host;
        this.params = params;
        this.cancelled = cancelled;
        this.store = store;
        this.jobId = jobId;
        this.submitted = submitted;
        this.api = api;
        this.context = context;
    }

    @Override
    public final void run() {
        SealedStore host = this.host;
        JSONObject params = this.params;
        AtomicBoolean cancelled = this.cancelled;
        JobStore store = this.store;
        String jobId = this.jobId;
        AtomicBoolean submitted = this.submitted;
        ApiClient api = this.api;
        Context context = this.context;
        try {
            KeyVerifier.verify(host, params, cancelled);
            store.markAttempt(jobId);
            // Set before the network call, so callers see the job as submitted even if the request
            // then fails.
            submitted.set(true);
            JSONObject response = api.postJson("/v2/lan/jobs/" + jobId + "/begin", new JSONObject());
            OwnerUtils.activatePlan(host, api, response, false);
            // Both conditions must hold. may_submit counts as false when missing, and a
            // cancel_requested flag already in the stored entry also blocks submission.
            if (response.optBoolean("may_submit") && !store.getEntry(jobId).optBoolean("cancel_requested")) {
                // Verification is repeated after the network round trip instead of relying on the
                // first check.
                KeyVerifier.verify(host, params, cancelled);
                TransferNotifier.updateWithResult(context, params, jobId, 4);
                return;
            }
            throw new IOException("local_authorization_not_fresh");
        } catch (Exception ex) {
            throw new StudioException(ex);
        }
    }
}
