package printing;

import org.json.JSONObject;

import app.printing.JsonCallback;
import app.printing.JsonSupplier;
import app.printing.PrintOperationTask;
import ro.solvador.print.MainActivity;

/**
 * Kind 1 is the worker of MainActivity.startLogin: it runs the job on the login executor and
 * hands the result, or the failure, to PrintOperationTask on the main thread.
 */
public final class SubmitTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final JsonSupplier job;
    public final JsonCallback callback;
    public final boolean localOperation;

    public SubmitTask(int kind, MainActivity activity, JsonSupplier job, JsonCallback callback, boolean localOperation) {
        this.kind = kind;
        this.activity = activity;
        this.job = job;
        this.callback = callback;
        this.localOperation = localOperation;
    }

    @Override
    public void run() {
        JSONObject result = null;
        Exception error = null;
        try {
            result = job.get();
        } catch (Exception e) {
            error = e;
        }
        activity.mainHandler.post(new PrintOperationTask(activity, localOperation, result, error, callback));
    }
}
