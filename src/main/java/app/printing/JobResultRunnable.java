/*
 * Runs a JSON-producing job on the calling thread, then hands the outcome to a ResultTask posted
 * on the activity's main handler. That handler's thread therefore receives the result or error
 * together with the job id, token, retry flag and cancel flag.
 */
package app.printing;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import ro.solvador.print.MainActivity;

public final class JobResultRunnable implements Runnable {
    public final MainActivity activity;
    public final JsonSupplier job;
    public final AtomicBoolean cancelled;
    public final boolean retry;
    public final String jobId;
    public final JsonCallback callback;
    public final String token;

    public JobResultRunnable(MainActivity activity, JsonSupplier job, AtomicBoolean cancelled, boolean retry, String jobId, JsonCallback callback, String token) {
        this.activity = activity;
        this.job = job;
        this.cancelled = cancelled;
        this.retry = retry;
        this.jobId = jobId;
        this.callback = callback;
        this.token = token;
    }

    @Override
    public final void run() {
        JsonSupplier job = this.job;
        JSONObject result = null;
        Exception error = null;
        // Any exception is captured instead of thrown, so a failing job still produces one
        // ResultTask, with result left null and error set.
        try {
            result = job.get();
        } catch (Exception ex) {
            error = ex;
        }
        MainActivity activity = this.activity;
        activity.mainHandler.post(new ResultTask(activity, cancelled, retry, jobId, error, callback, result, token));
    }
}
